/*
 * Abstract base for callback objects; subclasses supply onResultReady.
 */
package app.signin.parcel;

public abstract class SignInCallbacksImpl extends SignInCallbacksStub {
}
