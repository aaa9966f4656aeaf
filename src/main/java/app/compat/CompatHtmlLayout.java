/*
 * Declares a subclass of BaseHtmlLayout that adds no members of its own.
 */
package app.compat;

import app.layout.BaseHtmlLayout;

public class CompatHtmlLayout extends BaseHtmlLayout {
}
