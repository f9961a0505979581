/*
 * Checked exception whose message starts with the class and method recorded at construction, such
 * as "Foo.bar failed", followed by the detail message. Every constructor calls stackInfo after
 * super, so a stack trace is already captured when it runs. With only a cause, the detail part is
 * the cause's toString.
 */
package com.garvero.eclipse;

public class RMWException extends Exception
{
    public RMWException(String descr)
    {
        super(descr);
        stackInfo();
    }
    
    public RMWException(String descr, Throwable _ex)
    {
        super(descr, _ex);
        stackInfo();
    }
    
    public RMWException(Throwable _ex)
    {
        super(_ex);
        stackInfo();
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    public String getMessage()
    {
        return new StringBuffer(String.valueOf(className))
            .append(".").append(methodName).append(" failed\n")
            .append(super.getMessage())
            .toString();
    }
    
    private String className;
    private String methodName;
    
    /**
     * Falls back to "unknown" for both parts when the trace is empty; otherwise it uses the top
     * frame.
     */
    private void stackInfo()
    {
        StackTraceElement[] stack = getStackTrace();
        className = "unknown";
        methodName = "unknown";
        if(stack != null && stack.length > 0)
        {
            StackTraceElement caller = stack[0];
            className = caller.getClassName();
            methodName = caller.getMethodName();
        }
    }
}
