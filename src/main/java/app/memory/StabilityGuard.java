/*
 * Holds one process-wide instance, created by init with a listener and a Context for building
 * dialogs, and reached through getInstance, which throws before init or after reset.
 * showErrorDialog turns a StackOverflowError or OutOfMemoryError into a modal dialog and passes
 * the user's confirmation to the listener. The dialogShown flag keeps a second dialog from opening
 * while one is up.
 */
package app.memory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class StabilityGuard {

	private static StabilityGuard instance;
	private Context context;
	private boolean dialogShown = false;
	private OomListener listener;

	public static StabilityGuard getInstance(){
		if(instance==null)
			throw new RuntimeException("StabilityGuard need to be Initialized!");
		return instance;
	}

	/**
	 * Each call replaces any earlier instance, so code still holding the old one keeps its
	 * listener and context while getInstance returns the new one.
	 */
	public synchronized static StabilityGuard init(OomListener listener, Context context){
		if(instance!=null)
			instance = null;
		if(instance == null)
			instance = new StabilityGuard(listener,context);
		return instance;
	}

	public static void reset(){
		if(instance!=null)
			instance = null;
	}

	private StabilityGuard(OomListener listener, Context ctx) {
		this.listener=listener;
		this.context = ctx;
	}


	/**
	 * Shows a dialog for a StackOverflowError or OutOfMemoryError, unless one is
	 * already showing, and notifies the listener when the user confirms it.
	 */
	public void showErrorDialog(final Throwable throwable) {
		if ((throwable instanceof StackOverflowError || throwable instanceof OutOfMemoryError) && !dialogShown ) {
			new AlertDialog.Builder(context)
					.setTitle("Memory Governor")
					.setMessage("Document is too big to be rendered!")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if (throwable instanceof StackOverflowError)
								listener.onStackOverflow();
							else if (throwable instanceof OutOfMemoryError)
								listener.onOutOfMemory();
							dialogShown = false;
						}
					})
					.setCancelable(false)
					.show();
			// Set once show() has run; the OK handler clears it, and setCancelable(false) keeps
			// the back button from dismissing the dialog while the flag stays set.
			dialogShown = true;
		}
	}

	public interface OomListener {
		void onStackOverflow();
		void onOutOfMemory();
	}
}
