package app.signin.parcel;

/**
 * Inherits dispatch unchanged; onResultReady still has to be supplied.
 */
public class SignInCallbacksImpl extends SignInCallbacksStub {
}
