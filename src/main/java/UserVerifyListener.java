/**
 * Receives the outcome of a verification and notice when protection is turned on or off.
 */
public interface UserVerifyListener 
{
	public void userVerified(boolean uv);
	public void userVerifyEnabled(boolean enabled);
}
