/*
 * Runs compiled story scripts as a bytecode interpreter. load checks an 8-byte header, then reads
 * the variable count, a table of procedure ids with their code addresses, and the code bytes; run
 * then executes opcodes until one of them returns a non-zero state. Core opcodes cover
 * conditionals, jumps, calls with a 32-frame return stack, short arithmetic on variables and
 * chaining to another script file. Every other opcode goes to exec_user_command, which acts on the
 * GameScreen world, its actors, text, items and money. save and readState write and read the
 * script file name and the variables.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
 * 剧情脚本解析/执行类
 */
public final class GScript
{
	/**
	 * Shared by all instances, and used only by randomShort.
	 */
	private static Random random = new Random();
	/**
	 * The header is read into this field only while it is still 0, so the count survives chained
	 * loads.
	 */
	public int varCount = 0;
	/**
	 * Script variables. Indexes VAR_2 to VAR_4 are cleared on every return, and VAR_4 also
	 * receives the 1/0 results of the item and money checks.
	 */
	public short[] vars = null;
	
	private int codeLength = 0;							// 数据长度
	private byte[] code = null;							// 代码指针
	/**
	 * Offset of the next byte in code; every read helper advances it.
	 */
	private int pc = 0;									// 当前指令索引
	/**
	 * Offset of the current instruction's opcode, so a suspending instruction can be re-executed
	 * from its start.
	 */
	private int tmpPc = 0;
	
	private int procCount = 0;							// 最大词条数
	/**
	 * Parallel with procAddrs: procIds[i] names the procedure that starts at code offset
	 * procAddrs[i]. All lookups search them linearly.
	 */
	private short[] procIds = null;						// 所有词条
	private int[]	procAddrs = null;					// 所有词条位置

	/**
	 * Set by opcode 0x00, pushed by calls and restored by returns; nothing else in this class
	 * reads it.
	 */
	private short retVal = 0;
	
	/**
	 * Return stack: opcode 0x0e pushes a frame, and opcodes 0x01/0x0f pop one.
	 */
	private short[] stackVals = null;					// 存放挂起指令执行完毕后的返回值（私有变量）
	private int[] stackPcs = null;						// 存放挂起指令下一条指令的位置（私有变量）
	/**
	 * Number of live frames in stackVals and stackPcs.
	 */
	private byte stackDepth = 0;
	
	/**
	 * Interpreter state: 0 executing, 1 suspended on an instruction that will be retried, 2 ready,
	 * 3 stopped.
	 */
	private byte state = 0;
	
	GameScreen game = null;
	
	/**剧情脚本文件名*/
	public String scriptFile = null;
	
	/**
	 * Fixed variable indexes used by the interpreter. Of these, only VAR_2 to VAR_4 are touched in
	 * this class.
	 */
	public static int VAR_0 = 0;	
	public static int VAR_1 = 1;
	public static int VAR_2 = 2;	
	public static int VAR_3 = 3;
	public static int VAR_4 = 4;
	
    /**
     * Compared by reference in exec_user_command. This works because cmdName returns string
     * literals, so the debug line prints only when the command changes.
     */
    String	lastCmdName = "";
    /**
     * Actor most recently targeted by a move or walk command.
     */
    Actor   lastRole = null;
    
	public GScript(GameScreen g)
	{
		game = g;
		
		// The stack holds at most 32 nested calls.
		stackVals = new short[32];
		stackPcs = new int[32];
	}
	
	/**----------------------------------------------------------
	 * 初始化脚本变量
	 *----------------------------------------------------------*/
	public void initVars()
	{
		// Allocates zeroed variables sized by the current varCount.
		vars = new short[varCount];
	}
	/**----------------------------------------------------------
	 * 保存运行时脚本数据
	 * @param stream
	 *----------------------------------------------------------*/
	public void save(DataOutputStream stream)
	{
		try
		{
			// Layout: UTF file name, int count, then each variable widened to an int. readState
			// reads the same layout, and an IOException is only printed.
			stream.writeUTF(scriptFile);
			stream.writeInt(varCount);
			for(int i=0;i<varCount;i++){
				stream.writeInt(vars[i]);
			}			
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	/**----------------------------------------------------------
	 * 读取运行时脚本数据
	 * @param stream
	 *----------------------------------------------------------*/
	public Hashtable readState(DataInputStream stream)
	{
		// Returns the values in a table instead of applying them: "scriptFile" holds the name and
		// "scriptVar" a short array narrowed back from ints. Both puts come after all reads, so on
		// an IOException the table comes back empty.
		Hashtable table = new Hashtable();
		try
		{
			// This also overwrites the scriptFile field as a side effect.
			scriptFile= stream.readUTF();	
			
			// This local shadows the field, so the field's varCount is not changed here.
			int varCount = stream.readInt();
			short[] scriptVar = new short[varCount];
			for(int i=0;i<scriptVar.length;i++){
	   			scriptVar[i] = (short)stream.readInt();
			}
			table.put("scriptFile", scriptFile);
			table.put("scriptVar", scriptVar);
			
			
		}
		catch (IOException e)
		{
			System.out.println("s~~~~loadScript~~~~~~~~~~~~");
			e.printStackTrace();
		}
		return table;
		
	}
	/**----------------------------------------------------------
	 * 判断脚本是否在运行
	 *----------------------------------------------------------*/
	public boolean isRunning()
	{
		// Suspended (1) and ready (2) count as running. State 0 lasts only inside run, and 3 means
		// stopped.
		if(state == 1 || state == 2)
		{
			return true;
		}
		else
			return false;
	}
	
	/**----------------------------------------------------------
	 * 重置脚本状态
	 *----------------------------------------------------------*/
	private void reset()
	{
		// Sets state 3 but keeps vars and varCount, so a script chained with opcode 0x10 sees the
		// same variables.
		code = null;
		procIds = null;
		procAddrs = null;
		codeLength = 0;
		pc = 0;
		procCount = 0;
		stackDepth = 0;
		state	= 3;
	}
	
	/**----------------------------------------------------------
	 * 停止脚本运行
	 *----------------------------------------------------------*/
	public void stop()
	{
		reset();
		// Unlike reset alone, this also drops the variable array.
		vars = null;
	}
	
	/**----------------------------------------------------------
	 * 加载剧情脚本
	 * @param is - 剧情脚本输入流
	 * @return 是否加载成功
	 * @throws IOException
	 *----------------------------------------------------------*/
	public boolean load(InputStream is) throws IOException
	{
		// Stream layout: 5 magic bytes, 3 version bytes, int variable count, int procedure count,
		// int code length, procCount pairs of short id and int address, then the code bytes. A
		// wrong header returns false; a short stream throws EOFException from readFully or
		// readInt.
		reset();
		DataInputStream stream = new DataInputStream(is);
		
		byte[] magic = {'J', 'C', 'M', 'A', 'C'};
		byte[] version = {'0', '1', '0'};
		
		// Only these 8 bytes are checked: magic fills offsets 0 to 4 and version fills offsets 5
		// to 7.
		byte[] buf = new byte[8];
		stream.readFully(buf);
		for (int idx = 0; idx < magic.length; ++idx)
		{
			if (magic[idx] != buf[idx])
			{
				return false;
			}
		}
		for (int idx = 0; idx < version.length; ++idx)
		{
			if (version[idx] != buf[idx + 5])
			{
				return false;
			}
		}
		// The count is taken only from the first script loaded; later loads read it and throw it
		// away, so existing values carry over.
		if(varCount == 0)
		{
			varCount = stream.readInt();
			
			// The accepted range is 1 to 1000 variables.
			if(varCount < 1 || varCount > 1000)
				return false;
			vars = new short[varCount];
		}
		else
		{
			stream.readInt();
		}
		
		procCount = stream.readInt();
		codeLength = stream.readInt();
		
		procIds = new short[procCount];
		procAddrs = new int[procCount];
		
		for (int idx = 0; idx < procCount; ++idx)
		{
			procIds[idx] = stream.readShort();
			procAddrs[idx] = stream.readInt();
		}
		
		// Addresses in procAddrs and jump targets are offsets into this array.
		code = new byte[codeLength];
		stream.readFully(code);
		
		// 下一状态是 READY
		state = 2; 
		return true;
	}
	
	/**----------------------------------------------------------
	 * 运行脚本
	 * @return
	 *----------------------------------------------------------*/
	public boolean run()
	{
		// With no code loaded or a stopped script this does nothing. Otherwise one call may
		// execute many instructions, ending when an instruction returns a non-zero state.
		if (code == null || procIds == null || procAddrs == null || state == 3)
		{
			return false;
		}
		
		// 从挂起或就绪状态继续执行
		if (state == 2 || state == 1)
		{
			state = 0;
		}
		while (state == 0)
		{
			tmpPc = pc;
			// Example: a CMD_WAIT whose time has not passed returns 1. pc goes back to tmpPc, the
			// loop ends, and the next run call re-reads the same opcode and operands.
			state = exec_op(code[pc++]);
			if (state == 1)
			{
				pc = tmpPc;
			}
		}
		// Returns true even when the script stopped during this call.
		return true;
	}
	/**----------------------------------------------------------
	 * 跳到脚本中指定标签重新执行
	 * @param procId - 脚本标签
	 *----------------------------------------------------------*/
	public void execProc(short procId)
	{
		// Only a stopped script can be restarted; calls made while it is ready or running are
		// ignored.
		if (state != 3)
		{
			return;
		}
		
		int idx = 0;
        //脚本已经运行完或被停止,把位置指向指定的标签,重新运行		
		while (idx < procCount && procIds[idx] != procId)
		{
			idx++;
		}
		if (idx < procCount)
		{
			pc = procAddrs[idx];
			// Ready: the next run call starts at the procedure's address.
			state = 2;
		}
		else
		{
			System.out.println("GScript::ExecProc() param error:" + procId);
		}
	}
	
	/**----------------------------------------------------------
	 * 执行脚本中的命令
	 * @param opCode
	 * @return
	 *----------------------------------------------------------*/
	private byte exec_op(byte opCode)
	{
		// The returned value becomes the new state: 0 continue, 1 retry this instruction later, 3
		// stop.
		int res = 0;
		short param1, param3;
		switch (opCode)
		{
		// Stored only so that calls can save and restore it.
		case 0x00: // 读取返回值
			retVal = readShort();
			break;
		case 0x01:
		case 0x0f: // "CMD_RET",
			// Return clears VAR_2 to VAR_4 before popping, so a caller never sees values a
			// procedure left in them.
			setVari((short)VAR_2, (short)0);
			setVari((short)VAR_3, (short)0);
			setVari((short)VAR_4, (short)0);
			// A return with an empty stack ends the script.
			if (stackDepth == 0)
			{
				res = 3; // gsStop;
			}
			else
			{
				--stackDepth;
				retVal = stackVals[stackDepth];
				pc = stackPcs[stackDepth];
			}
			break;
		case 0x02: // CMD_IF
			{
				// get target pos
				int endpos = readInt();
				// Operands are an int target offset, a tagged parameter, an operator byte and a
				// tagged parameter. If the test is false, pc jumps to the target; if true,
				// execution falls through into the block.
				param1 = readParam();
				byte operator = readByte();
				param3 = readParam();
				boolean isSucc= checkIf(param1, operator, param3);
				if (!isSucc)
				{
					pc = endpos;
				}
			}
			break;
		// Opcodes 0x03 to 0x0c read no operands and do nothing.
		case 0x03:
		case 0x04:
		case 0x05:
		case 0x06:
		case 0x07:
		case 0x08:
		case 0x09:
		case 0x0a:
		case 0x0b:
		case 0x0c:
			break;
		case 0x0d: // "CMD_JUMP", 
			// The operand is an absolute offset into code.
			pc = readInt();
			break;
		case 0x0e: // 调用过程
			// The procedure id is looked up the same way as in execProc. On a hit, retVal and the
			// return address are pushed; an unknown id is only logged, and execution continues
			// after the operand.
			param1 = readParam();
			int idx = 0;
			while (idx < procCount && procIds[idx] != param1)
			{
				idx++;
			}
			if (idx < procCount)
			{
				// 保存下一条指令地址到栈
				stackVals[stackDepth] = retVal;
				stackPcs[stackDepth] = pc;
				stackDepth++;
				pc = procAddrs[idx];
			}
			else
			{
				System.out.println("[Script] CALL param error:" + param1);
			}
			break;
	    case 0x10:// "CMD_EXEC", 
	    	   // 清空临时数据
	    	game.clearState();
			String path = readString();
			// Set before the load, so it names the new file even when the load fails.
			scriptFile = path;
			try
			{
				// A missing resource yields null; the resulting exception is caught below and
				// stops the script.
				InputStream is = getClass().getResourceAsStream(path);
				// load() resets pc to 0 and the call stack. This case returns 0, which overwrites
				// the ready state load() set, so the run loop goes straight on into the new
				// script. A script that does not load stops the run.
				try
				{
					if (!load(is))
						res = 3;
				}
				finally
				{
					is.close();
				}
			}
			catch (Exception e)
			{
				System.out.println("[Script] EXEC param error:" + path);
				res = 3;
			}
			break;
	    case 0x11: // "CMD_MOV", 
		    // The destination is a raw variable index, not a tagged parameter; only the source is
		    // tagged.
		    param1 = readShort();
		    param3 = readParam();
		    setVari(param1, (short)param3);
		    break;
	    case 0x12:// "CMD_ADD", 
	    	param1 = readShort();
	    	param3 = readParam();
		    // Results are narrowed to short; for example, 30000 + 10000 becomes -25536.
		    setVari(param1, (short)(getVari(param1) + param3));
			break;
	    case 0x13:// "CMD_SUB", 
			param1 = readShort();
			param3 = readParam();
		    setVari(param1, (short)(getVari(param1) - param3));
		    break;
	    case 0x14:// "CMD_MUL", 
			param1 = readShort();
			param3 = readParam();
		    setVari(param1, (short)(getVari(param1) * param3));
		    break;
	    case 0x15:// "CMD_DIV", 
	    	param1 = readShort();
	    	param3 = readParam();
		    // Integer division truncates toward zero (7 / 2 gives 3). A zero divisor throws
		    // ArithmeticException out of run.
		    setVari(param1, (short)(getVari(param1) / param3));
	    	break;
	    case 0x16: // "CMD_RAND", 
		    param1 = readShort();
		    param3 = readParam();
		    // Stores a value from 0 to max-1, taken from randomShort.
		    setVari(param1, randomShort(param3));
		    break;
	    case 0x17:// 停止脚本
			// Stops without discarding the code, so execProc can later restart a procedure.
			res = 3;
			break;
		default:
			// Every other opcode is a game command, and its result becomes the state.
			res = exec_user_command(opCode);
		}
		return (byte)res;
	}
	/**----------------------------------------------------------
	 * 获取变量值
	 * @param idx - 索引
	 * @return
	 *----------------------------------------------------------*/
	public final short getVari(short idx)
	{
		// An out-of-range index is logged and reads as 0.
		if (idx >= 0 && idx < varCount)
		{
			return vars[idx];
		}
		System.out.println("GScript::GetVari() param index out:" + idx);
		return 0;
	}
	/**----------------------------------------------------------
	 * 设置变量值
	 * @param idx - 索引
	 * @param value - 值
	 *----------------------------------------------------------*/
	public void setVari(short idx, short value)
	{
		// An out-of-range write is logged and ignored.
		if (idx >= 0 && idx < varCount)
		{
			vars[idx] = value;
		}
		else
		{
			System.out.println("GScript::GetVari() param index out:" + idx);
		}
	}
	
	/**----------------------------------------------------------
	 * 随机整数
	 * @param maxSize - 最大值
	 * @return
	 *----------------------------------------------------------*/
	public static short randomShort(short maxSize)
	{
		// The remainder lies strictly between -maxSize and maxSize and is then made non-negative.
		// For example, nextInt -7 with maxSize 5 gives -2, which becomes 2. A maxSize of 0 throws
		// ArithmeticException.
		short val = (short)(random.nextInt() % maxSize);
		if (val < 0)
		{
			val = (short)(0 - val);
		}
		return val;
	}
	/**----------------------------------------------------------
	 * 比较数值
	 * @param op1 - 第一个数
	 * @param opr	- 比较运算符
	 * @param op2	- 第二个数
	 * @return
	 *----------------------------------------------------------*/
	private final boolean checkIf(short op1, byte opr, short op2)
	{
		// Operator codes 60 to 65 mean ==, <, >, <=, >= and !=. An unknown code logs and yields
		// false, so CMD_IF skips its block.
		boolean res = false;
		switch (opr)
		{
		case 60:
			res = (op1 == op2);
			break;
		case 61:
			res = (op1 < op2);
			break;
		case 62:
			res = (op1 > op2);
			break;
		case 63:
			res = (op1 <= op2);
			break;
		case 64:
			res = (op1 >= op2);
			break;
		case 65:
			res = (op1 != op2);
			break;
		default:
			System.out.println("GScript::check_if_op() unknown op:" + opr);
		}
		return res;
	}
	
	/**----------------------------------------------------------
	 * 读一个byte的数据
	 * @return
	 *----------------------------------------------------------*/
	private final byte readByte()
	{
		return code[pc++];
	}
	
	/**----------------------------------------------------------
	 * 读一个short的数据
	 * @return - 短整型数据
	 *----------------------------------------------------------*/
	private final short readShort()
	{
		// Big-endian read. The high byte keeps its sign, so 0x01 0x2C gives 300 and 0xFF 0xFF
		// gives -1.
		return (short)(code[pc++] << 8 | (code[pc++] & 0xff));
	}
	
	/**----------------------------------------------------------
	 * 读一个整形数据
	 * @return - 整型数据
	 *----------------------------------------------------------*/
	private final int readInt()
	{
		// Big-endian read with each byte masked so its sign bits do not spread; for example, 00 00
		// 01 00 gives 256.
		return (code[pc++] & 0xff) << 24 | (code[pc++] & 0xff) << 16 |
			(code[pc++] & 0xff) << 8 | (code[pc++] & 0xff);
	}
	
	/**----------------------------------------------------------
	 * 读取字符串数据
	 * @return - 字符串
	 *----------------------------------------------------------*/
	private final String readString()
	{
		// A short byte length followed by that many bytes; pc is moved past them before they are
		// decoded.
		short len = readShort();
		pc += len;
		return readUtf(code, pc - len, len);
	}
	
	/**----------------------------------------------------------
	 * 读取参数
	 * @return
	 *----------------------------------------------------------*/
	private final short readParam()
	{
		short value = 0;
		// Tag '@' means the next short is a variable index whose value is used, and '#' means the
		// short is a literal. Any other tag logs, returns 0 and reads no further bytes.
		byte flag = code[pc++];
		if (flag == '@') // 变量
		{
			value = getVari(readShort());
		}
		else if (flag == '#') // 常量
		{
			value = readShort();
		}
		else
		{
			System.out.println("GScript::get_param_short() unknown flag!");
		}
		return value;
	}
	
	/**----------------------------------------------------------
	 * 把二进制数组中的UTF字符串转换为java内部使用的UTF串,
	 * @param data - 二进制数组数据
	 * @param offset - 偏移量
	 * @param byteCount - byte的长度
	 * @return
	 *----------------------------------------------------------*/
	public static String readUtf(byte[] data, final int offset, final int byteCount)
	{
		// Prepends the byte count as a two-byte big-endian length so DataInputStream.readUTF can
		// decode the modified UTF-8. Malformed bytes make it return null.
		byte[] bytearr = new byte[byteCount + 2];
		bytearr[0] = (byte)(byteCount >> 8);	//utf串高位长度
		bytearr[1] = (byte)(byteCount);			//utf串低位长度

		System.arraycopy(data, offset, bytearr, 2, byteCount);	//内存赋值
		try
		{
			return new DataInputStream(new ByteArrayInputStream(bytearr)).readUTF();
		}
		catch (IOException ex)
		{
			return null;
		}
	}

	/**----------------------------------------------------------------------
	 * 返回指令名，用于调试输出
	 *----------------------------------------------------------------------*/
	private String cmdName(byte cmd)
	{
		// Used only for the debug print in exec_user_command.
		switch(cmd)
		{
		case 0x20:		return "CMD_LOAD_MAP";
		case 0x21:		return "CMD_ROLE_ADD";
		case 0x22:		return "CMD_ROLE_MOVE";
		case 0x23:		return "CMD_WAIT";	
		case 0x24:		return "CMD_ROLE_TALK";
		case 0x25:		return "CMD_ROLE_SETPOS";
		case 0x26:		return "CMD_ROLE_TALK_END";
		case 0x27:		return "CMD_ROLE_MOVE_END";
		case 0x28:		return "CMD_MAP_MOVE";
		case 0x29:		return "CMD_MAP_SHAKE";
		case 0x2A:		return "CMD_ROLE_SET_DIR";
		case 0x2B:		return "CMD_ROLE_SET_EVENT";
		case 0x2C:		return "CMD_SHOW_MSG";
		case 0x2D:		return "CMD_ITEM_GET";
		case 0x2E:		return "CMD_OBJ_DESTROY";
		case 0x2F:		return "CMD_MAP_SHOWNAME";
		case 0x30:		return "CMD_MAP_FOLLOW_NPC";
		case 0x31:		return "CMD_ROLE_SET_YELL";
		case 0x32:		return "CMD_ROLE_BACK";	
		case 0x33:		return "CMD_ROLE_BACK_END";	
		case 0x34:		return "CMD_SOUND_PLAY";
		case 0x35:		return "CMD_SOUND_STOP";		
		case 0x36:		return "CMD_TIME_SET";
		case 0x37:		return "CMD_TIME_GET";
		case 0x38:		return "CMD_ANI_ADD";
		case 0x39:		return "CMD_ANI_PLAY";
		case 0x3A:		return "CMD_ITEM_HAS";
		case 0x3B:		return "CMD_ITEM_LOST";
		case 0x3C:		return "CMD_MONEY_GET";
		case 0x3D:		return "CMD_MONEY_LOST";
		case 0x3E:		return "CMD_SCREEN_CHANGE";
		case 0x3F:	    return "CMD_MAP_DISABLE_EVENT";
		case 0x40:	    return "CMD_MAP_VISIBLE";
		case 0x41:		return "CMD_MAP_SETPOS";	
		case 0x42:		return "CMD_ROLE_WALK";
		case 0x43:	    return "CMD_ROLE_WALK_END";
		case 0x44:	    return "CMD_MAP_ENABLE_EVENT";	
		case 0x45:	    return "CMD_ROLE_CHANGE_IMG";
		case 0x46:	    return "CMD_MONEY_HAS";
		case 0x47:	    return "CMD_WIN";
		case 0x48:	    return "CMD_SMS";
		default:		return "not a cmd";
		}

	}
	/**----------------------------------------------------------
	 * 对应游戏中的指令
	 * @param cmd - 指令id
	 * @return
	 *----------------------------------------------------------*/
	private byte exec_user_command(byte cmd)
	{
		// The result is returned like exec_op's: 0 continue, 1 retry, 3 stop, and 2 for an unknown
		// command.
		int res = 0;
		String paramStr1;
		short param2, param3, param4, param5, paramI16_1;
		
		String prevCmdName = lastCmdName;
		lastCmdName = cmdName(cmd);
		if(lastCmdName!=prevCmdName)
			System.out.println("[exec_user_command] " + lastCmdName);
		
		switch (cmd)
		{
			case 0x20:	// CMD_LOAD_MAP			加载地图
				System.out.println("load map");
				// The operand is a string, which is passed on to GameScreen.loadMap.
				paramStr1 = readString();
				game.loadMap(paramStr1);
				break;   

			case 0x21:	// CMD_ROLE_ADD			添加角色
				// Layout: a string, then four tagged parameters, passed to GameObjectCreate with 0
				// in the second and last slots.
				paramStr1 = readString();
				param2 = readParam();//variId
				param3 = readParam();
				param4 = readParam();
				param5 = readParam();
				System.out.println("role add: " + paramStr1 + " " + param2 + "");
				game.world.GameObjectCreate(paramStr1, 0, param2, param3, param4, param5, 0);
				break;

			case 0x22:	// CMD_ROLE_MOVE		//移动角色(param注意正负数　方向)
				// Sets the target without waiting; CMD_ROLE_MOVE_END (0x27) is what waits for the
				// actor to arrive.
				param2 = readParam();
				param3 = readParam();//偏移量x
				param4 = readParam();//偏移量y
				Actor tempMovePlayer = game.getPlayer(param2);
				lastRole = tempMovePlayer;
				System.out.println("param2: " + param3 + " param3: " + param4);
				tempMovePlayer.setTarget(param3, param4);
				break;

			case 0x23:	// CMD_WAIT				暂停(类似sleep函数)
				// Returns 1 until tickTimer reports the time is up. Each retry re-executes this
				// whole case, including the startTimer call.
				paramI16_1 = readParam();
				TextUtil.startTimer(paramI16_1);					//开始计时,再通过下面的tickTimer判断时间是否已到
				if (!TextUtil.tickTimer())
					res = 1;
				break;
			case 0x24:	// CMD_ROLE_TALK			显示对话
				// Layout: a string, two tagged parameters, then a second string. The second string
				// is read last but passed first to initTextBox.
				paramStr1 = readString();
				param2 = readParam();
				param3  = readParam();
				TextUtil.initTextBox(readString(), paramStr1, param2, param3);
				break;

			case 0x25:	// CMD_ROLE_SETPOS
				param2 = readParam();
				param3 = readParam();//偏移x
				param4 = readParam();//偏移y
				Actor tempSetPosPlayer = game.getPlayer(param2);
				System.out.println("param2: " + param3 + " param3:" + param4);
				tempSetPosPlayer.setPos(param3, param4);
				// Actors whose kind is 1 also move the camera to their new position.
				if(1==tempSetPosPlayer.kind)
					tempSetPosPlayer.updateCamera();
				break;

			case 0x26:	// CMD_ROLE_TALK_END		等待文字显示完毕,并释放使用的imagetmp
				// Retried on each run until tryReleaseImage succeeds.
				if(! TextUtil.tryReleaseImage())
					res = 1;
				break;

			case 0x27:	// CMD_ROLE_MOVE_END		判断角色移动完毕否，角色站立
				// Retried while the actor is moving, then sets it to state 0. A missing actor is
				// logged and skipped without waiting.
				param2 = readParam();
				Actor tempMoveEndPlayer = game.getPlayer(param2);
				if (tempMoveEndPlayer != null)
				{
					if(tempMoveEndPlayer.moving)
					{
				    	res = 1;
					}
					else
				    	tempMoveEndPlayer.setState(0);
				}
				else
				{
					System.out.println("SKIP: tempMovePlayer is null!!!!!");
				}
				break;

			case 0x28:	// CMD_MAP_MOVE
				param2 = readParam();
				param3 = readParam();
				// The first pass sets the world's scroll flags; the command is retried until
				// scrollToward returns true.
				if (!game.world.isYInRoll)
				{
					game.world.isYInRoll = true;
					game.world.isXInPos = false;
				}
				if(!game.world.scrollToward(param2, param3, 8))
				{
					res = 1;
				}
				break;

			case 0x29:	// CMD_MAP_SHAKE 只读取参数
				// Three parameters are read and ignored so that pc stays past the operands; cases
				// 0x32, 0x36, 0x38, 0x39 and 0x3E do the same with their own operands.
				param2 = readParam();
				param3 = readParam();
				param4 = readParam();
				break;
			case 0x2A:// CMD_ROLE_SET_DIR			//设置角色playerId,和dir
				param2 = readParam();
				param3 = readParam();
				Actor actor = game.getPlayer(param2);
				System.out.println("id: " + param2 + "dir: " + param3);
				// Passes the direction with 0 as the second argument.
				actor.changeDir(param3, 0);
				break;

			case 0x2B:// CMD_ROLE_SET_EVENT			//设置事件
				param2 = readParam();
				param3 = readParam();
				// 设置角色的事件编号
				Actor eventIdChangePlayer = game.getPlayer(param2);
				// Sets the actor's eventId to the value of the second parameter.
				eventIdChangePlayer.eventId = param3;
				break;
			case 0x2C:
				//显示消息
				TextUtil.addMessage(readString());
				break;
			case 0x2D:
				// When no item is found, 100 is added to game.player.saveId instead, the same
				// field the money commands change. Types 4 and 5 go to inventory and type 6 to
				// shopBag; any other type is only logged.
				param2 = readParam();
				Item item = game.world.loadItem(param2);
				if(null == item)
				{
					game.player.saveId += 100;
					TextUtil.addMessage("获取钱：" + "100");
					break;
				}
				TextUtil.addMessage("获取：" + item.name);
				
				if(4 == item.type
					|| 5 == item.type)
				{
					game.addItem(GameScreen.inventory, item);
				}
				else if(6 == item.type)
				{
					game.addItem(GameScreen.shopBag, item);
				}
				else
				{
					System.out.println("CMD_ITEM_GET err");
				}
				break;
			case 0x2E:
				param2 = readParam();
				// Removes the object whose id is the parameter's value.
				game.removePlayer(param2);
				break;
			case 0x2F:
				paramStr1 = readString();
				// Shows the name and also keeps it in game.mapName.
				GameScreen.showMapName(paramStr1);
				game.mapName = paramStr1;
				break;
			case 0x30:
				param2 = readParam();
				// Every actor in playerTable stops following. Then, unless the id is -1, the
				// camera moves to the given actor.
				Enumeration enumeration = GameScreen.playerTable.elements();
				while (enumeration.hasMoreElements())
                {			
                    ((Actor)enumeration.nextElement()).following = false;//设置角色暂时不跟随
                }
				if (-1 != param2)
				{
					System.out.println("param1: " + param2);
					game.getPlayer(param2).updateCamera();
				}
				break;

			case 0x31:
				param2 = readParam();
				String str1 = readString();
				System.out.println("paramStr1: " + str1);
				// Layout: a tagged actor id followed by the bubble text string.
				Actor yellRole = game.getPlayer(param2);
				System.out.println("id: " + yellRole.side);
				yellRole.setBubble(str1);
				break;

			case 0x32:
				param2 = readParam();
				param3 = readParam();
				param4 =readParam();
				break;

			// These commands have no operands and no effect.
			case 0x33:
			case 0x35:
			case 0x37:
				break;

			case 0x34:	// CMD_SOUND_PLAY
				// Plays the sound whose index is the parameter, with the two flags true and false.
				TextUtil.playSound(readParam(), true, false);
				break;

			case 0x36:
				readParam();
				break;

			case 0x38:
				readString();
				readParam();
				readParam();
				break;

			case 0x39:
				readParam();
				break;

			case 0x3A:	// CMD_ITEM_HAS
				param2 = readParam();
				// Checks shopBag only and writes 1 or 0 to VAR_4 for a following CMD_IF.
				boolean hasItem = game.hasItem(GameScreen.shopBag, param2);
				setVari((short)VAR_4, (short)(hasItem ? 1 : 0));
				System.out.println("isHave: " + hasItem);
				break;

			case 0x3B:	// CMD_ITEM_LOST
				param2 = readParam();
				game.removeItem(GameScreen.shopBag, param2);
				break;

			case 0x3C:	// CMD_MONEY_GET
				param2 = readParam();
				// Adds the amount with no upper bound.
				game.player.saveId += param2;
				TextUtil.addMessage("获取钱：" + param2);
				break;

			case 0x3D:	// CMD_MONEY_LOST
				param2 = readParam();
				// Never goes below 0; for example, 50 minus 80 leaves 0.
				game.player.saveId = game.player.saveId - param2 < 0 ? 0 : game.player.saveId - param2;
				TextUtil.addMessage("丢失钱：" + param2);
				break;

			case 0x3E:
				readParam();
				break;

			case 0x3F:	// CMD_MAP_DISABLE_EVENT
				param2 = readParam();
				// The parameter indexes world.isOpen, and CMD_MAP_ENABLE_EVENT (0x44) sets the
				// same slot back to true.
				game.world.isOpen[param2] = false;
				break;

			case 0x40:	// CMD_MAP_VISIBLE
				param2 = readParam();
				// 0 hides the map and sets visibleLevel to 0. Any other value shows it, with
				// visibleLevel 7 under debugFlag and 5 otherwise.
				if (0 == param2)
					Actor.mapVisible = false;
				else
					Actor.mapVisible = true;
				if (TextUtil.debugFlag)
				{
					game.world.visibleLevel = param2 == 0 ? 0 : 7;
					break;
				}
				game.world.visibleLevel = param2 == 0 ? 0 : 5;
				break;

			case 0x41:	// CMD_MAP_SETPOS
				param2 = readParam();
				param3 = readParam();
				// Centers the world camera on the two parameter values.
				game.world.centerCamera(param2, param3);
				break;

			case 0x42:	// CMD_ROLE_WALK
				// Same operands as CMD_ROLE_MOVE but uses setTargetSmooth; CMD_ROLE_WALK_END
				// (0x43) waits for arrival.
				param2 = readParam();
				param3 = readParam();
				param4 = readParam();
				Actor tempWalkPlayer = game.getPlayer(param2);
				lastRole = tempWalkPlayer;
				System.out.println("param2: " + param3 + " param3: " + param4);
				tempWalkPlayer.setTargetSmooth(param3, param4, false);
				break;

			case 0x43:	// CMD_ROLE_WALK_END
				param2 = readParam();
				Actor tempWalkEndPlayer = game.getPlayer(param2);
				if (tempWalkEndPlayer != null)
				{
					if(tempWalkEndPlayer.moving)
					{
				    	res = 1;
					}
					else
				    	tempWalkEndPlayer.setState(0);
				}
				else
				{
					System.out.println("SKIP: tempMovePlayer is null!!!!!");
				}
				break;

			case 0x44:	// CMD_MAP_ENABLE_EVENT
				param2 = readParam();
				game.world.isOpen[param2] = true;
				break;

			case 0x45:	// CMD_ROLE_CHANGE_IMG
				paramStr1 = readString();
				// Always changes the image of game.player, never another actor.
				game.changePlayerImage(game.player, paramStr1);
				break;

			case 0x46:	// CMD_MONEY_HAS
				param2 = readParam();
				boolean hasMoney = false;
				// With no player, the answer written to VAR_4 is 0.
				if (null != game.player)
				{
					hasMoney = game.player.saveId >= param2;
				}
				setVari((short)VAR_4, (short)(hasMoney ? 1 : 0));
				System.out.println("isHave: " + hasMoney);
				break;

			case 0x47:	// CMD_WIN
				// Sets the won flag and stops the script in the same step.
				GameScreen.gameWon = true;
				res = 3;
				break;

			case 0x48:	// CMD_SMS
				// If the index is unpaid, the SMS menu (state 17) and its text scroll are
				// prepared, and the command retries until game.smsDone turns true. Each retry
				// checks payment again. If it is already paid, smsDone is set and then immediately
				// cleared by the branch below, leaving menuState 0 and res 0.
				param2 = readParam();
				if (!game.isSmsPaid(param2))
				{
					GameScreen.menuState = 17;
					game.prepareSms();
					game.smsIndex = param2;
					game.smsText = GameScreen.smsTexts[game.smsIndex];
					TextUtil.initScroll(game.smsText, game.textBoxW, game.textBoxH, GConfig.fontHeight + 2);
					game.smsConfirmed = false;
				}
				else
				{
					game.smsConfirmed = true;
					game.smsDone = true;
					GameScreen.menuState = 0;
				}
				// 等待短信流程结束
				if (!game.smsDone)
				{
					res = 1;
				}
				else
				{
					game.smsConfirmed = true;
					game.smsDone = false;
					GameScreen.menuState = 0;
				}
				System.out.println("~~~~~~~~~~~~~~~~~~~~~~");
				break;

			default:
				System.out.println("GScript::exec_user_command() unknown cmd:" + cmd);
				// Returns ready (2), which ends the current run call. pc is already past the
				// opcode, so the next run continues with the following byte.
				res = 2;
				break;
			}

		return (byte)res;
	}

}
