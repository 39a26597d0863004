/*
 * A Runnable whose run(Object...) stores the arguments and then calls the subclass's run(), which
 * reads them back through getArgs or getArgCount.
 */
package de.dorvoria.baitboatremotev2.Helper.Comperator;

public abstract class RunnableWithArg implements Runnable {
    Object[] m_args;
    public void run(Object... args){
        this.setArgs(args);
        this.run();
    }

    public void setArgs(Object... args){
        m_args = args;
    }
    public int getArgCount(){
       // Returns 0 before any arguments have been set.
       return m_args ==null ? 0: m_args.length;
    }
    public Object[] getArgs(){
        return m_args;
    }
}
