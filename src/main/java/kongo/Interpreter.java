package kongo;

class Interpreter {

	private static final int OP_FRAME_COUNT = 0x1;
	private static final int OP_FRAME_INDEX = 0x2;
	private static final int OP_IMAGE = 0x3;
	private static final int OP_FRAME = 0x4;
	private static final int OP_WAIT = 0x5;
	private static final int OP_OFFSET = 0x6;
	private static final int OP_STOP = 0x71;
	private static final int OP_RESTART = 0x77;
	private static final int OP_YIELD = 0x7f;

	byte[][][] programs;

	void setPrograms(byte[][][] newPrograms) {
		programs = newPrograms;
	}

	void clearPrograms() {
		programs = null;
	}


	/**
	 * Runs one tick of the program programs[animSet][anim]. Returns false when animSet is zero or
	 * below or no program exists there, and true otherwise.
	 */
	boolean step(Unit unit) {
		boolean continueRunning;
		if (unit.animSet <= 0) {
			return false;
		}
		// lastAnimSet and lastAnim hold the selection seen on the previous step, so a change in
		// animSet or anim is detected here.
		if ((unit.animSet != unit.lastAnimSet) || (unit.anim != unit.lastAnim)) {
			//Selection changed since the last step, so reset the rest of the state
			int savedAnimSet = unit.animSet;
			int savedAnim = unit.anim;
			reset(unit);
			unit.animSet = savedAnimSet;
			unit.anim = savedAnim;
		}
		unit.lastAnimSet = unit.animSet;
		unit.lastAnim = unit.anim;
		
		if (unit.program == null) {
			// programs must be set before the first step. A fresh selection loads its program here.
			unit.program = programs[unit.animSet][unit.anim];
			if (unit.program == null) {
				unit.pos = 0;
				return false;
			}
			//Start at the beginning of the program
			unit.pos = 0;
		}
		if (unit.waitTimer > 0) {
			//Still waiting from an earlier instruction
			--unit.waitTimer;
			return true;
		}
		
		//Loop reading program instructions until one of them yields
		continueRunning = true;
		while (continueRunning) {
			// There is no bounds check, so every program must reach an instruction that yields or
			// restarts before its last byte.
			byte op = unit.program[unit.pos];
			if (op == OP_RESTART) {
				//Restart the program from the beginning and yield.
				unit.pos = 0;
				continueRunning = false;
				continue;
			}
			// pos is not advanced, so later steps keep reading this instruction and setting bit
			// 0 of status.
			if (op == OP_STOP) {
				//Halts once no wait is pending; otherwise it yields and a later step checks again.
				if (unit.waitTimer <= 0) {
					unit.status |= 1;
				}
				continueRunning = false;
				continue;
			}
			// Each executed instruction reloads the wait from waitSteps. With waitSteps 3, the next
			// three steps return true without running.
			unit.waitTimer = unit.waitSteps;
			switch (op) {
			case OP_FRAME_COUNT:
				// Operands are signed bytes, so values range from -128 to 127.
				unit.frameCount = unit.program[unit.pos + 1];
				unit.pos += 2;
				continue;
				
			case OP_FRAME_INDEX:
				unit.frameIndex = unit.program[unit.pos + 1];
				unit.pos += 2;
				continue;
				
			case OP_IMAGE:
				unit.imageId = unit.program[unit.pos + 1];
				unit.width = unit.program[unit.pos + 2];
				unit.height = unit.program[unit.pos + 3];
				unit.pos += 4;
				continue;
			
			case OP_FRAME:
				unit.frame = unit.program[unit.pos + 1];
				unit.pos += 2;
				continue;
				
			case OP_WAIT:
				//Set the wait count and yield.
				unit.waitSteps = unit.program[unit.pos + 1];
				unit.waitTimer = unit.waitSteps;
				unit.pos += 2;
				continueRunning = false;
				continue;
				
			case OP_OFFSET:
				unit.offsetX = unit.program[unit.pos + 1];
				unit.offsetY = unit.program[unit.pos + 2];
				unit.pos += 3;
				continue;
				
			case OP_YIELD:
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
		unit.frameCount = 0;
		unit.frameIndex = 0;
		unit.offsetX = 0;
		unit.offsetY = 0;
		unit.waitSteps = 0;
		unit.waitTimer = 0;
		unit.lastAnimSet = 0;
		unit.lastAnim = 0;
		unit.program = null;
		unit.pos = 0;
	}

}
