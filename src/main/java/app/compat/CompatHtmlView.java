/*
 * Declares a subclass of BaseHtmlView that adds no members of its own.
 */
package app.compat;

import app.view.BaseHtmlView;

public class CompatHtmlView extends BaseHtmlView {
}
