package kongo;

class Interpreter {

	private static final int OP_PPB = 0x1;
	private static final int OP_RPB = 0x2;
	private static final int OP_CPB = 0x3;
	private static final int OP_SPD = 0x4;
	private static final int OP_WTC = 0x5;
	private static final int OP_DAM = 0x6;
	private static final int OP_STOP1 = 0x71;
	private static final int OP_END = 0x77;
	private static final int OP_END_2 = 0x7f;

	byte[][][] tiles;

	void setTiles(byte[][][] newTiles) {
		tiles = newTiles;
	}

	void clearTiles() {
		tiles = null;
	}


	/**
	 * Runs one tick of the program for tiles[animSet][anim]. Returns false when animSet is zero or
	 * below or no program exists there, and true otherwise.
	 */
	boolean step(Unit unit) {
		boolean continueRunning;
		if (unit.animSet <= 0) {
			return false;
		}
		// defense and mana hold the selection seen on the previous step, so a change in animSet or
		// anim is detected here.
		if ((unit.animSet != unit.defense) || (unit.anim != unit.mana)) {
			//Selection changed since the last step, so reset the rest of the state
			int savedHealth = unit.animSet;
			int savedLevel = unit.anim;
			reset(unit);
			unit.animSet = savedHealth;
			unit.anim = savedLevel;
		}
		unit.defense = unit.animSet;
		unit.mana = unit.anim;
		
		if (unit.frames == null) {
			// tiles must be set before the first step. A fresh selection loads its program here.
			unit.frames = tiles[unit.animSet][unit.anim];
			if (unit.frames == null) {
				unit.pos = 0;
				return false;
			}
			//Start at the beginning of the program
			unit.pos = 0;
		}
		if (unit.stamina > 0) {
			//Still waiting from an earlier instruction
			--unit.stamina;
			return true;
		}
		
		//Loop reading program instructions until one of them yields
		continueRunning = true;
		while (continueRunning) {
			// There is no bounds check, so every program must reach an instruction that yields or
			// restarts before its last byte.
			byte op = unit.frames[unit.pos];
			if (op == OP_END) {
				//Restart the program from the beginning and yield.
				unit.pos = 0;
				continueRunning = false;
				continue;
			}
			// pos is not advanced, so later steps keep reading this instruction and setting bit
			// 0 of status.
			if (op == OP_STOP1) {
				//Halts once no wait is pending; otherwise it yields and a later step checks again.
				if (unit.stamina <= 0) {
					unit.status |= 1;
				}
				continueRunning = false;
				continue;
			}
			// Each executed instruction reloads the wait from cooldown. With cooldown 3, the next
			// three steps return true without running.
			unit.stamina = unit.cooldown;
			switch (op) {
			case OP_PPB:
				// Operands are signed bytes, so values range from -128 to 127.
				unit.speed = (short)unit.frames[unit.pos + 1];
				unit.pos += 2;
				continue;
				
			case OP_RPB:
				unit.frameIndex = (short)unit.frames[unit.pos + 1];
				unit.pos += 2;
				continue;
				
			case OP_CPB:
				unit.imageId = (short)unit.frames[unit.pos + 1];
				unit.width = (short)unit.frames[unit.pos + 2];
				unit.height = (short)unit.frames[unit.pos + 3];
				unit.pos += 4;
				continue;
			
			case OP_SPD:
				unit.frame = (short)unit.frames[unit.pos + 1];
				unit.pos += 2;
				continue;
				
			case OP_WTC:
				//Set the wait count and yield.
				unit.cooldown = (short)unit.frames[unit.pos + 1];
				unit.stamina = unit.cooldown;
				unit.pos += 2;
				continueRunning = false;
				continue;
				
			case OP_DAM:
				unit.offsetX = (short)unit.frames[unit.pos + 1];
				unit.offsetY = (short)unit.frames[unit.pos + 2];
				unit.pos += 3;
				continue;
				
			case OP_END_2:
				//Move to the next instruction and yield.
				++unit.pos;
				continueRunning = false;
				continue;
				
			default:
				//Unknown instruction: start over.
				unit.pos = 0;
				continueRunning = false;
				break;
			}
		}
		return true;
	}

	void reset(Unit unit) {
		unit.animSet = 0;
		unit.anim = 0;
		unit.status = 0;
		unit.imageId = 0;
		unit.frame = 0;
		unit.width = 0;
		unit.height = 0;
		unit.speed = 0;
		unit.frameIndex = 0;
		unit.offsetX = 0;
		unit.offsetY = 0;
		unit.cooldown = 0;
		unit.stamina = 0;
		unit.defense = 0;
		unit.mana = 0;
		unit.frames = null;
		unit.pos = 0;
	}

}
