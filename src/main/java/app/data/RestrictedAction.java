/*
 * Enumerates named application actions, such as screenshot, email, print, copy-paste and deep
 * link, as plain constants with no fields or behavior.
 */
package app.data;

public enum RestrictedAction {
    DisablePreventDataLeakage,
    ScreenShot,
    Email,
    Annotation,
    HttpFileStream,
    SendFile,
    OpenIn,
    Collaboration,
    UsherAuthentication,
    Print,
    CopyPaste,
    CameraAccess,
    LocationServices,
    CertificateServer,
    SaveToPhotos,
    ApplyUrl,
    ExternalUrl,
    LinkDrill,
    DeepLink
}
