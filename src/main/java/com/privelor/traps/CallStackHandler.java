package com.privelor.traps;

import com.privelor.gae.profiling.rpc.UniveralDelegate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Tracks one call stack of method ids with entry times and feeds caller/callee timings to
 * Profiler; ids at or above Integer.MAX_VALUE / 2 skip the per-method call counts.
 */
public final class CallStackHandler {
	public static final int MAXSTACKDEPTH = 1000;

	private int[] stack = new int[MAXSTACKDEPTH];
	private boolean[] binary = new boolean[MAXSTACKDEPTH];
	private long[] stackTime = new long[MAXSTACKDEPTH];
	private CallStorageV1.IntArray callCounts = new CallStorageV1.IntArray(10000);
	private int stackPos = -1;
	private boolean delegateInited;

	public final void entered(int method) {
		if (!delegateInited) {
			UniveralDelegate.install();
			delegateInited = true;
		}
		stackPos++;
		// The arrays start at MAXSTACKDEPTH frames and double when a deeper call needs it.
		if (stackPos == stack.length) {
			stack = Arrays.copyOf(stack, stackPos * 2);
			binary = Arrays.copyOf(binary, stackPos * 2);
			stackTime = Arrays.copyOf(stackTime, stackPos * 2);
		}
		stack[stackPos] = method;
		stackTime[stackPos] = System.currentTimeMillis();
		// Only ids below Integer.MAX_VALUE / 2 are counted, which keeps wideSet from growing the
		// array to a huge size.
		if (method < Integer.MAX_VALUE / 2) {
			int count = callCounts.wideGet(method);
			this.callCounts.wideSet(method, count + 1);
		}
		binary[stackPos] = false;
	}

	/**
	 * Pops frames down to the given method; returns true once the stack is empty.
	 */
	public boolean exited(int method) {
		// counting on correctness of inst at this moment

		// check that this is end of dynamic call chain
		// that checks if this method was in callstack or it called
		// (with all internal calls periodicaly)
		long exit = System.currentTimeMillis();
		int from = stack[stackPos];
		long entry = stackTime[stackPos];
		// Frames above the exiting method are unwound here and recorded against it, each timed
		// from its own entry.
		if (from != method) {
			while (from != method) {
				stackPos--;
				if (from < Integer.MAX_VALUE / 2) {
					int count = callCounts.wideGet(from) - 1;
					callCounts.wideSet(from, count);
					// Time is only recorded when the last active call of a method finishes, so
					// recursive calls are not counted twice.
					int st = count > 0 ? 0 : (int) (exit - entry);
					Profiler.record(from, method, st);
				} else {
					int st = (int) (exit - entry);
					Profiler.record(from, method, st);
				}
				from = stack[stackPos];
				entry = stackTime[stackPos];
			}
		}
		stackPos--;
		// Caller id 0 marks an exit from the outermost frame.
		int to = stackPos == -1 ? 0 : stack[stackPos];
		if (method < Integer.MAX_VALUE / 2) {
			int count = callCounts.wideGet(method) - 1;
			callCounts.wideSet(method, count);
			int st = count > 0 ? 0 : (int) (exit - entry);
			Profiler.record(from, to, st);
		} else {
			int st = (int) (exit - entry);
			Profiler.record(from, to, st);
		}
		if (stackPos == -1) {
			return true;
		}
		return false;
	}

	/**
	 * The caller is the nearest frame below that is not binary; index 0 is taken even if it is
	 * binary.
	 */
	public void exitBinary(int call) {
		long entry = stackTime[stackPos];
		long exit = System.currentTimeMillis();

		// find the nearest non-binary frame as the caller
		int index = stackPos;
		while (index > 0) {
			if (binary[index]) {
				index--;
			} else {
				break;
			}
		}
		stackPos--;
		int count = callCounts.wideGet(call) - 1;
		callCounts.wideSet(call, count);
		int st = count > 0 ? 0 : (int) (exit - entry);
		// Unlike exited, the call is recorded as from, with the caller as to.
		Profiler.record(call, stack[index], st);
	}

	public void enteredBinary(int call) {
		entered(call);
		// Set after entered, which always clears the flag.
		binary[stackPos] = true;

	}

	public int depth() {
		return stackPos;
	}

	public void incCPU(int cpu) {
		int caller=0;
		for (int a = 0; a <= stackPos; a++) {
			if (a!=0){
				// A binary frame does not replace the caller, so the caller stays the last
				// non-binary frame below.
				if (!binary[a-1]){
					caller=stack[a-1];
				}
			}
			
			Profiler.incCpu(stack[a], caller, cpu);
		}

	}

	public CallStackHandler() {
		
	}
	/**
	 * Reads the layout written by store; call counts are rebuilt from the frames instead of being
	 * read.
	 */
	public CallStackHandler(DataInputStream stream) throws IOException {
		stackPos = stream.readInt();
		if (stackPos >= stack.length) {
			stack = new int[stackPos + 1];
			binary = new boolean[stackPos + 1];
			stackTime = new long[stackPos + 1];
		}
		for (int a = 0; a <= stackPos; a++) {
			int method = stream.readInt();
			stack[a] = method;
			int count = callCounts.wideGet(method);
			if (method < Integer.MAX_VALUE / 2) {
				this.callCounts.wideSet(method, count + 1);
			}
			stackTime[a] = stream.readLong();
			binary[a] = stream.readBoolean();
		}
	}

	public void store(DataOutputStream stream) throws IOException {
		// Read once: getData stores the handlers of threads that keep running.
		int pos = stackPos;
		stream.writeInt(pos);
		for (int a = 0; a <= pos; a++) {
			stream.writeInt(stack[a]);
			stream.writeLong(stackTime[a]);
			stream.writeBoolean(binary[a]);
		}
	}

	/**
	 * Closes every open frame at time exit into ret, innermost first.
	 */
	public void apply(CallStorageV1 ret,long exit) {
		for (int a = stackPos; a >=0; a--) {
			//counting on correctness of inst at this moment
			int method = stack[a];
			//check that this is end of dynamic call chain 
			//that checks if this method was in callstack or it called
			//(with all internal calls periodicaly)
			int from = stack[stackPos];
			long entry = stackTime[stackPos];
			if (from != method) {
				while (from != method) {
					stackPos--;
					int count = callCounts.wideGet(from) - 1;
					callCounts.wideSet(from, count);
					int st = count > 0 ? 0 : (int) (exit - entry);
					ret.record(from, method, st);
					from = stack[stackPos];
				}
			}
			stackPos--;
			int to = stackPos == -1 ? 0 : stack[stackPos];
			if (method < Integer.MAX_VALUE / 2) {
				int count = callCounts.wideGet(method) - 1;
				callCounts.wideSet(method, count);
				int st = count > 0 ? 0 : (int) (exit - entry);
				ret.record(from, to, st);
			} else {
				int st = (int) (exit - entry);
				ret.record(from, to, st);
			}
		}
		
	}
}
