/*
 * Routes links tapped inside a document to an action chosen by the link's type. handleUrlAction
 * wraps the URL in a UrlHandler and switches on its type. It then either acts directly on the
 * Commander or its DocumentViewerActivity, or hands off to a private helper for web, email, SMS,
 * deep and unclassified links. Helpers that leave the app check restriction policy first and show
 * a short restricted-feature toast when the policy forbids the action. The info menu builds a
 * popup from MENU_ITEM_STRING_IDS and maps clicks back by comparing titles.
 */
package com.ralrerix.android.ui.controller;

import toast.ToastMaker;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.PageHistory;
import com.ralrerix.android.network.ServerLoginHelper;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.activity.HelpActivity;
import com.ralrerix.android.ui.activity.LearnMoreActivity;
import com.ralrerix.android.ui.activity.SettingActivity;
import app.data.DeviceUtils;
import app.data.IntentUtils;
import app.data.RestrictedAction;
import app.logging.AppLog;
import app.report.DrillNode;
import app.report.ReportLink;
import com.ralrerix.android.R;
import app.routing.UrlHandler;
import action.OfflineTransactionQueue;

import java.util.HashMap;

public class UrlLinkHandler {
	/**
	 * String resources for the info popup menu. Their order sets the menu order and the index each
	 * click branch checks, so any reordering must keep the click handler's indices in step.
	 */
	private final static int[] MENU_ITEM_STRING_IDS = {
		R.string.learnMore, 
		R.string.settings,
		R.string.help
	};
	
	/**
	 * Returns the shared array itself, so a caller that writes into it changes both the popup menu
	 * and its click matching.
	 */
	static int[] getMenuItemIds() {
		return MENU_ITEM_STRING_IDS;
	}
	
	/**
	 * Passes linkName to Commander.addTrackData together with a fixed category string and a count
	 * of 1L.
	 */
	public static void reportLinkUsage(String linkName) {
		Commander.addTrackData(null, null, "URL API/Link Drill", null, linkName, 1L, true);
 	}
	
	/**
	 * Starts the main activity from the app's main intent. It carries the caller's event code
	 * under "evt" and the full link URL as an extra, and the three callers each pass a different
	 * code.
	 */
	private static void launchWebappActivity(Commander commander, int evt, String extraData) {
		Intent i = MstrApplication.getInstance().createMainIntent(commander.getActivity());
		i.putExtra("evt", evt);
		i.putExtra("com.ralrerix.android.webapp.ExternalUrl", extraData);
		commander.getActivity().startActivity(i);
	}
	
	/**
	 * Parses the whole link string into a ReportLink and drills to it; a null commander makes this
	 * a no-op.
	 */
	public static void executeRsd(Commander commander, String rsd) {
		if (null != commander) {
			ReportLink link = new ReportLink();
			link.parseLink(rsd);
			commander.linkDrill(link);
		}
	}	
	
	/**
	 * Packs the URL into a Bundle for the commander's inline browser, adding the title only when
	 * one is given, so a null title leaves the key absent.
	 */
	private static void openEmbeddedBrowser(Commander commander, String url, String title) {
		Bundle b = new Bundle();
		b.putString("url", url);
		if (title != null) {
			b.putString("title", title);
		}
		commander.openInlineBrowser(b);				
	}
	
	private static void showPopupMenu(Commander commander, View anchor) {
		// Nothing is shown without an anchor view to attach the popup to.
		if (anchor != null && MENU_ITEM_STRING_IDS.length > 0) {
			
			Context context = commander.getActivity();
			PopupMenu menu = new PopupMenu(context, anchor);
			for (int i = 0; i < MENU_ITEM_STRING_IDS.length; i++) {
				// Every item gets id 0 and only its order differs, so the click listener below
				// can't switch on the id and matches by title text instead.
				menu.getMenu().add(0, 0, i, context.getString(MENU_ITEM_STRING_IDS[i]));
			}
			
			menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					String title = String.valueOf(item.getTitle());
					DocumentViewerActivity activity = commander.getActivity();
					// Titles are compared against freshly loaded strings, so two entries with the
					// same text would both resolve to the first match.
					if (title.equals(activity.getString(MENU_ITEM_STRING_IDS[0]))) {
						activity.startActivity(new Intent(activity, LearnMoreActivity.class));
					} else if (title.equals(activity.getString(MENU_ITEM_STRING_IDS[1]))) {
						reportLinkUsage("Application Navigation-Link To Mobile Screens");
						activity.startActivity(new Intent(activity, SettingActivity.class));
					} else if (title.equals(activity.getString(MENU_ITEM_STRING_IDS[2]))) {
						reportLinkUsage("Application Navigation-Link To Mobile Screens");
						activity.startActivity(new Intent(activity, HelpActivity.class));
					}
					// Returns true for every click, including an unmatched title, which then does
					// nothing.
					return true;
				}
			});
			
			menu.show();
		}
	}

	// This is the only entry point for URL API Handling
	public static void handleUrlAction (
			Commander commander, 
			String url, 
			View anchor, 
			final ElementController controller) {
		
        // Bails out when there is no live activity to start intents or show dialogs from; a
        // finishing activity counts as gone.
        if (null == commander || null == commander.getActivity() || commander.getActivity().isFinishing()) {
            return;
        }
		
		UrlHandler handler = new UrlHandler(url);
        final DocumentViewerActivity activity = commander.getActivity();
        // True unless the DisablePreventDataLeakage action is allowed. Here only the phone branch
        // reads it, while the web and SMS helpers repeat the same check themselves.
        boolean preventLeakage = !MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.DisablePreventDataLeakage);

		switch (handler.getType()) {
			case URLTypeHTTP:
				openWebLink(commander, url, controller);
				break;
			case URLTypeEmail:
	            openEmailLink(handler, activity);
				break;
			case URLTypeInfoWindow:
				// open a panel by PanelName
				final HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("POPUP_ANCHOR_VIEW", anchor);
				// The rect is relative to the anchor, so it starts at 0,0 and spans the anchor's
				// own size. The rect is left out when there is no anchor.
				if (anchor != null) {
					params.put("POPUP_ANCHOR_RECT", new Rect(0, 0, anchor.getWidth(), anchor.getHeight()));
				}
				// The panel name from the link picks which visible controller receives the popup
				// params.
				commander.executeOnVisibleController(handler.getPanelName(), params);
				break;
			case URLTypeExecuteRSD:
				executeRsd(commander, url);
				break;
			case URLTypeTel:
	            // With leakage prevention on, dialing is blocked with a short toast and no usage
	            // is recorded.
	            if (preventLeakage) {
	                ToastMaker.make(activity, R.string.featureRestricted, Toast.LENGTH_SHORT).show();
	            } else {
	                reportLinkUsage("Link Outside Application-Phone");
	                IntentUtils.tryStartActivity(activity, handler.buildViewIntent());
	            }
				break;
			case URLTypeSMS:
	            openSmsLink(commander, url, handler);
				break;
			case URLTypeRefresh:
	            refreshDocument(commander, handler);
				break;
			case URLTypeRepromtOrFilter:
				activity.showPrompts(false);
				break;
			case URLTypeShare:
				reportLinkUsage("Application Navigation-Annotate And Share");
				// Share passes true with the subject taken from the link, while annotate below
				// passes false with no subject.
				activity.shareOrAnnotate(true, handler.getEmailSubject());
				break;
			case URLTypeAnnotation:
				reportLinkUsage("Application Navigation-Annotate And Share");
				activity.shareOrAnnotate(false, null);
				break;
			case URLTypeSwitchGrouping:
				reportLinkUsage("Change Group by/Page by");
				activity.setPromptValues(handler.getDataParams());
				break;
			case URLTypeSwitchLayout:
				reportLinkUsage("Change Layout");
				activity.resetLayouts();
				break;
			case URLTypeGoSetting:
				reportLinkUsage("Application Navigation-Link To Mobile Screens");
				activity.startActivity(new Intent(activity, SettingActivity.class));
				break;
			case URLTypeStatus:
				// Opens the same settings screen as the setting link, but flagged as coming from a
				// status link and with no usage recorded.
				Intent intent = new Intent(activity, SettingActivity.class);
				intent.putExtra("com.ralrerix.android.webapp.FromStatusLink", true);
				activity.startActivity(intent);
				break;
			case URLTypeHelp:
				reportLinkUsage("Application Navigation-Link To Mobile Screens");
				activity.startActivity(new Intent(activity, HelpActivity.class));
				break;
			case URLTypeOffline:
				MstrApplication.getInstance().toggleOfflineMode();
				break;
			case URLTypeToPreviousDocument:
				activity.onBackPressed();
				break;
                
	        case URLTypeSubscription:
                reportLinkUsage("Application Navigation-Link To Mobile Screens");
                launchWebappActivity(commander, 3997, url);
                break;
            case URLTypeHomeScreen:
                reportLinkUsage("Application Navigation-Link To Mobile Screens");
                // Handshake source type 3 restores the root document in place; any other type
                // starts the main activity with the home-screen event code.
                if (MstrApplication.getInstance().getConfigObject().getHandshakeSourceType() == 3) {
                    activity.restoreRootDocument();
                } else {
                    launchWebappActivity(commander, 3995, url);
                }
                break;
            case URLTypeSharedLibrary:
                reportLinkUsage("Application Navigation-Link To Mobile Screens");
                launchWebappActivity(commander, 3996, url);
                break;
                
	        case URLTypePendingTransaction:
                // Opens the pending-transaction screen only when the offline queue holds groups;
                // otherwise the link is silently ignored.
                if (OfflineTransactionQueue.getInstance().hasGroups()) {
                    activity.openTranspendingActivity(true);
                }
                break;
                
	        case URLTypeInfoMenu:
                showInfoMenu(commander, anchor, controller);
                break;
                
	        case URLTypePanelStackSelector:
                commander.applyInfoWindowKeys(handler.getSelectorParams());
                break;
                
	        case URLTYPELogout:
                // The page stack is cleared only when the dialog invokes this listener, so closing
                // the dialog any other way leaves history intact.
                ServerLoginHelper.showClearCacheDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // clear backstack
                            PageHistory.setPageStack(null);
                        }
                });
                break;
	        // Unknown links that begin with the app's unsupported-prefix string go straight to the
	        // no-handler dialog. Others, including a null url, are tried as external intents.
	        case URLTypeUnknown:
                // try to open the unknown link
                if (url != null && url.startsWith(commander.getContext().getString(R.string.unsupportedUrlPrefix))) {
                    showNoHandlerDialog(activity);
                } else {
                    openUnknownLink(commander, url, handler);
                }
                break;
            // Config links take the same external-intent path as unknown links, but skip the
            // unsupported-prefix check.
            case URLTypeConfigLink:
                openUnknownLink(commander, url, handler);
                break;
            case URLTypeDeepLink:
                // Deep links need device policy approval; when it is denied, only the toast is
                // shown.
                if (DeviceUtils.isAllowedByPolicy(RestrictedAction.DeepLink)) {
                    openDeepLink(activity, handler);

                } else {
                    ToastMaker.make(activity, R.string.featureRestricted, Toast.LENGTH_SHORT).show();
                }
				default:
				break;
		} // switch
	}

    /**
     * Tries the handler's action intent first, then its view intent, and returns after the first
     * one an activity accepts. A null intent or an ActivityNotFoundException just moves on, so the
     * error dialog appears only when both fail. For example, a null action intent plus a view
     * intent with no receiving app ends in the deepLinkFailed dialog.
     */
    private static void openDeepLink(Context context, UrlHandler handler) {
        Intent intent = handler.toActionIntent(context);

        if (null != intent) {
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
            }
        }

        // check view handler
        intent = handler.toViewIntent(context);
        if (null != intent) {
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException ne) {
            }
        }

        // if everything fails, show error dialog
        new AlertDialog.Builder(context)
            .setMessage(R.string.deepLinkFailed)
            .setPositiveButton(R.string.ok, null)
            .create().show();
    }

    /**
     * When policy denies the link, the restricted toast is shown. When it is allowed, a false
     * result from tryStartActivity shows the no-handler dialog. An ActivityNotFoundException that
     * reaches here is logged as ignored and reported through handleError with the failing URL
     * appended.
     */
    private static void openUnknownLink(Commander commander, String url, UrlHandler handler) {
        final DocumentViewerActivity activity = commander.getActivity();
        try {
            if (DeviceUtils.isAllowedByPolicy(RestrictedAction.ExternalUrl)) {
                if (IntentUtils.tryStartActivity(activity, handler.toIntent())) {
                    return;
                }
                showNoHandlerDialog(activity);

            } else {
                ToastMaker.make(activity, R.string.featureRestricted, Toast.LENGTH_SHORT).show();
            }
            
        } catch (ActivityNotFoundException e) {
	    AppLog.ignore(e);
            activity.handleError(activity.getString(R.string.cannotOpenLink) + " " + url, false);
        }
    }

    /**
     * Email checks the app restrictions object rather than device policy, and records usage only
     * when the send is attempted.
     */
    private static void openEmailLink(UrlHandler handler, DocumentViewerActivity activity) {
        MstrApplication application = MstrApplication.getInstance();
        if (application.getRestrictions().isAllowed(RestrictedAction.Email)) {
            reportLinkUsage("Link Outside Application-Email");
            IntentUtils.tryStartActivity(activity, handler.toEmailIntent());
        } else {
            ToastMaker.make(activity, R.string.featureRestricted, Toast.LENGTH_SHORT).show();
        }
    }

    private static void openWebLink(
        Commander commander,
        String url,
        ElementController controller) {

        final DocumentViewerActivity activity = commander.getActivity();
        boolean preventLeakage = !MstrApplication.getInstance().getRestrictions().isAllowed(RestrictedAction.DisablePreventDataLeakage);
        // A non-null stripped URL sends the link to the embedded browser regardless of leakage
        // prevention; null falls through to the external-browser checks.
        String strippedUrl = UrlHandler.stripInAppFlag(url);

        if (strippedUrl != null) {
            reportLinkUsage("Link To Embedded Browser");
            // The browser title comes from the element's model style, cast to DrillNode, and is
            // null when no controller is given.
            openEmbeddedBrowser(
                commander,
                strippedUrl, 
                controller != null ? ((DrillNode) controller.model.getStyle()).getName() : null
            );

        } else if (!preventLeakage) {
            reportLinkUsage("Link Outside Application-Web page");
            // The original URL, not the stripped one, is handed to any app that can view it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            IntentUtils.tryStartActivity(activity, intent);
            // try to open the url in a browser
        } else {
            ToastMaker.make(activity, R.string.featureRestricted, Toast.LENGTH_SHORT).show();
        }
    }

    private static void showInfoMenu(final Commander commander, View anchor,
                                     final ElementController controller) {
        // show a popup menu
        if (controller != null) {
            // A controller's display view takes precedence over the passed anchor as the popup's
            // anchor.
            showPopupMenu(commander, (View) controller.getDisplayView());
        } else {
            showPopupMenu(commander, anchor);
        }
    }

    private static void openSmsLink(
        final Commander commander,
        String url,
        UrlHandler handler) {
        final DocumentViewerActivity activity = commander.getActivity();
        //default handler for sms messages
        MstrApplication mstrApplication = MstrApplication.getInstance();
        // Follows the same leakage rule as phone links: SMS is blocked unless
        // DisablePreventDataLeakage is allowed.
        if (!mstrApplication.getRestrictions().isAllowed(RestrictedAction.DisablePreventDataLeakage)) {
            //user has no permission to use this feature
            ToastMaker.make(activity, R.string.featureRestricted, Toast.LENGTH_SHORT).show();
        } else {
            reportLinkUsage("Link Outside Application-SMS");
            //Otherwise start an SMS activity with the url supplied
            try {
                // Unlike email and phone, this starts the intent directly, so a missing SMS app
                // lands in the catch and shows an error dialog with the URL.
                activity.startActivity(handler.toIntent());

            } catch (android.content.ActivityNotFoundException e1) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(activity.getResources().getString(R.string.errorTitle));
                alertDialog.setMessage("Error: Failed to open URL " + url);
                // The OK listener does nothing itself; the dialog closes on its own when the
                // button is pressed.
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }

                });
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        }
    }
	
	/**
	 * Does nothing if either argument is null; otherwise the handler decides whether the refresh
	 * may use the cache.
	 */
	public static void refreshDocument(Commander commander, UrlHandler handler) {
		if (commander != null && handler != null) {
			commander.refreshDocument(handler.shouldUseCache());
		}
	}
	
	/**
	 * Cancelable error dialog telling the user that no app can open the link; the unknown-link and
	 * config-link paths both use it.
	 */
	private static void showNoHandlerDialog(Context context) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(context.getResources().getString(R.string.errorTitle));
		alertDialog.setMessage(context.getString(R.string.noAppToOpenLink));
		alertDialog.setButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}

		});
		alertDialog.setCancelable(true);
		alertDialog.show();
	}

}
