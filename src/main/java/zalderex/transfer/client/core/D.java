package zalderex.transfer.client.core;

/**
 * An action on a target (a file, or the list of selected paths). Callers subclass it and name
 * the class in the settings; C.A(Object,String) makes it with the target.
 */
public class D {
    protected final Object target;

    public D(Object target){
        this.target=target;
    }

    /**
     * Runs the action: the base changes nothing and returns null.
     */
    public Object A() throws M{
        return null;
    }

    /**
     * True when the target is to be skipped.
     */
    public boolean B(){
        return false;
    }
}
