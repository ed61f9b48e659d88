package listener;

/**
 * Told by the terms screen (SignInFragment) that the user accepted the terms and signed in.
 */
public interface SetupListener {
    void onSignedIn();
}
