package zalderex.transfer.client.A;

/**
 * The credentials a login prompt is asked with.
 */
public class B {
    private String realm=null;
    private String user=null;
    private char[] password=null;

    public void F(String realm){
        this.realm=realm;
    }

    public void C(String user){
        this.user=user;
    }

    public void A(char[] password){
        this.password=password;
    }

    public String F(){
        return realm;
    }
}
