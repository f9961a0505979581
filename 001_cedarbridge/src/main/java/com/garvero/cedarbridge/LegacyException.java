/*
 * Checked exception whose message is prefixed with "Class.method failed" and a newline, naming the
 * top frame of the stack trace recorded when the exception was built.
 */
package com.garvero.cedarbridge;

public class LegacyException extends Exception{
	private String 		className;
	private String 		methodName;
	
	public LegacyException(String descr) {
		super(descr);
		stackInfo();
	}

	public LegacyException(String descr, Throwable _ex) {
		super(descr, _ex);
		stackInfo();
	}
	
	public LegacyException(Throwable _ex){
		super(_ex);
		stackInfo();
	}
	
	public String getMessage() {
		return className+"."+methodName+" failed\n"+super.getMessage();
	}
	
	
	
	private void stackInfo(){
		StackTraceElement[] stack = getStackTrace();		
		className = "unknown";
		methodName = "unknown";
		// Both names stay "unknown" when the runtime records no stack frames.
		if (stack!=null && stack.length>0){
			StackTraceElement caller = stack[0];
			className = caller.getClassName();
			methodName = caller.getMethodName();
		}
		
	}	
}
