/*
 * Holds one stored message with its author text and a shown flag; boxid is the key QCursor writes
 * back after each put.
 */
package diary.modal;

public class Q {
    private long boxid;
    private String msg;
    private String auth;
    private boolean shown;

    public Q(){
    }

    /**
     * New messages start with shown false.
     */
    public Q(String message,String pAuth){
        this(message,pAuth, false);
    }

    private Q(String pMessage, String pAuth, boolean pShown){
        this.msg = pMessage;
        this.auth = pAuth;
        this.shown = pShown;
    }



    public String getAuth() {
        return auth;
    }

    public long getBoxid() {
        return boxid;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isShown() {
        return shown;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setBoxid(long boxid) {
        this.boxid = boxid;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /**
     * Concatenation runs left to right from a String, so ' ' is appended as a space, not a number:
     * msg "Hello", auth "Anon" and shown false give "Hello Anon false".
     */
    public String toString(){
        return getMsg() + " " + getAuth() + ' ' + isShown();
    }
}
