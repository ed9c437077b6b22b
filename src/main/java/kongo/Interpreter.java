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
	 * Runs one tick of the program for tiles[health][level]. Returns false when health is zero or
	 * below or no program exists there, and true otherwise.
	 */
	boolean step(Unit unit) {
		boolean continueRunning;
		if (unit.health <= 0) {
			return false;
		}
		// defense and mana hold the selection seen on the previous step, so a change in health or
		// level is detected here.
		if ((unit.health != unit.defense) || (unit.level != unit.mana)) {
			//Selection changed since the last step, so reset the rest of the state
			int savedHealth = unit.health;
			int savedLevel = unit.level;
			resetState(unit);
			unit.health = savedHealth;
			unit.level = savedLevel;
		}
		unit.defense = unit.health;
		unit.mana = unit.level;
		
		if (unit.frames == null) {
			// tiles must be set before the first step. A fresh selection loads its program here.
			unit.frames = tiles[unit.health][unit.level];
			if (unit.frames == null) {
				unit.width = 0;
				return false;
			}
			//Start at the beginning of the program
			unit.width = 0;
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
			byte op = unit.frames[unit.width];
			if (op == OP_END) {
				//Restart the program from the beginning and yield.
				unit.width = 0;
				continueRunning = false;
				continue;
			}
			// width is not advanced, so later steps keep reading this instruction and setting bit
			// 0 of gold.
			if (op == OP_STOP1) {
				//Halts once no wait is pending; otherwise the same instruction is checked again.
				if (unit.stamina <= 0) {
					unit.gold |= 1;
					continueRunning = false;
				}
				continue;
			}
			// Each executed instruction reloads the wait from cooldown. With cooldown 3, the next
			// three steps return true without running.
			unit.stamina = unit.cooldown;
			switch (op) {
			case OP_PPB:
				// Operands are signed bytes, so values range from -128 to 127.
				unit.speed = (short)unit.frames[unit.width + 1];
				unit.width += 2;
				continue;
				
			case OP_RPB:
				unit.armor = (short)unit.frames[unit.width + 1];
				unit.width += 2;
				continue;
				
			case OP_CPB:
				unit.attack = (short)unit.frames[unit.width + 1];
				unit.rank = (short)unit.frames[unit.width + 2];
				unit.range = (short)unit.frames[unit.width + 3];
				unit.width += 4;
				continue;
			
			case OP_SPD:
				unit.power = (short)unit.frames[unit.width + 1];
				unit.width += 2;
				continue;
				
			case OP_WTC:
				//Set the wait count and yield.
				unit.cooldown = (short)unit.frames[unit.width + 1];
				unit.stamina = unit.cooldown;
				unit.width += 2;
				continueRunning = false;
				continue;
				
			case OP_DAM:
				unit.flags = (short)unit.frames[unit.width + 1];
				unit.height = (short)unit.frames[unit.width + 2];
				unit.width += 3;
				continue;
				
			case OP_END_2:
				//Move to the next instruction and yield.
				++unit.width;
				continueRunning = false;
				continue;
				
			default:
				//Unknown instruction: start over.
				unit.width = 0;
				continueRunning = false;
				break;
			}
		}
		return true;
	}

	void resetState(Unit unit) {
		unit.health = 0;
		unit.level = 0;
		unit.gold = 0;
		unit.attack = 0;
		unit.power = 0;
		unit.rank = 0;
		unit.range = 0;
		unit.speed = 0;
		unit.armor = 0;
		unit.flags = 0;
		unit.height = 0;
		unit.cooldown = 0;
		unit.stamina = 0;
		unit.defense = 0;
		unit.mana = 0;
		unit.frames = null;
		unit.width = 0;
	}

}
