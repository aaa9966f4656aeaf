/*
 * Hosts a document image with note overlays and sends touch and menu handling to one active tool
 * at a time. onCreateView looks up the views, decodes the image from the activity's path, builds
 * four tool objects and starts in the select tool. Tools call back into the fragment to add or
 * remove notes and to draw strokes. Notes are kept in creation order, and the newest one is the
 * current note. startDrawing picks the shared drawingHelper, and moveDrawing and finishDrawing
 * reuse it, so a stroke must start with startDrawing. Hit tests check notes from newest to oldest
 * before the image's own drawings.
 */
package annotation.drawing;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.ui.annotation.AnnotationActivity;
import com.ralrerix.android.ui.annotation.AnnotationFragmentLayout;
import com.ralrerix.android.ui.annotation.DocumentImageView;

import com.ralrerix.android.R;

import java.util.ArrayList;
import java.util.List;

public class AnnotationFragment extends Fragment {
	// Active tool
	private BaseMode activeTool;
	// Image view container
	private AnnotationFragmentLayout fragmentLayout;
	// Scroll of image
	private HorizontalScrollView scrollView;
	// Overlays view
	private RelativeLayout overlayLayout;
	// Document image
	private DocumentImageView imageView;
	// List of all existing notes
	private List<CommentBubble> notes = new ArrayList<CommentBubble>();
	// Collection of helper tools
	private ExitMode selectTool;
	private NoteAnnotationTool noteTool;
	private FreehandTool drawTool;
	private DrawMode textTool;
	// Current instance of drawing helper
	private InkLayer drawingHelper;

	/**
	 * The tool is stored before setUp runs, so getActiveTool already returns it during setUp.
	 */
	public void setActiveTool(BaseMode tool) {
		activeTool = tool;
		tool.setUp();
	}

	/**
	 * True only when the point is within the image's width and height and no note claims it. For
	 * example, with an 800x600 image the point (900, 10) returns false. Only the upper bounds are
	 * compared here.
	 */
	public boolean isPointInsideImage(PointF pt) {
		// Picking uses local coordinates, so we fit within image bounds
		if ((pt.x <= imageView.getWidth()) && (pt.y <= imageView.getHeight())) {
			// Check if there is a note at the given point
			CommentBubble note = null;
			// Walks from the newest note so notes on top are hit first, and stops at the first
			// note that reports a hit.
			for (int i = notes.size() - 1; i >= 0; i--) {
				note = notes.get(i).hitComment(pt);
				if (note != null) {
					break;
				}
			}
			// We have an image point if no note at the given coordinates
			return (note == null);
		} else {
			return false;
		}
	}

	public void startDrawing(PointF pt) {
		// The current note is the last one added. With no notes, strokes go to the image's own
		// drawing helper.
		CommentBubble currentNote = (notes.size() > 0) ? notes
				.get(notes.size() - 1) : null;

		// Only use helper for document in case we do not
		// have active note
		drawingHelper = (currentNote != null) ? currentNote.getControls()
				: imageView.getDrawingGroupHelper();

		// The chosen helper stays in drawingHelper, so later moveDrawing and finishDrawing calls
		// act on this same stroke.
		drawingHelper.addStroke(pt);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// Registers the fragment as an options menu contributor, so onPrepareOptionsMenu and
		// onOptionsItemSelected get called.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutId = R.layout.annotationFragment;

		AnnotationFragmentLayout view = (AnnotationFragmentLayout) inflater
				.inflate(layoutId, container, false);
		fragmentLayout = view;
		view.setBackgroundColor(getResources().getColor(
				R.color.annotationBackground));

		fragmentLayout.setFragment(this);

		// Find all references
		scrollView = (HorizontalScrollView) view.findViewById(R.id.scrollView);
		overlayLayout = (RelativeLayout) view.findViewById(R.id.overlayLayout);
		imageView = (DocumentImageView) view.findViewById(R.id.documentImage);

		// The host activity must be an AnnotationActivity; the cast below throws
		// ClassCastException otherwise.
		Activity activity = getActivity();

		// Show the document image
		Drawable drawable = new BitmapDrawable(getResources(),
				BitmapFactory
						.decodeFile(((AnnotationActivity) activity).getImageUri()));
		imageView.setImageDrawable(drawable);

		// Enable drawing on the image view
		imageView.setWillNotDraw(false);

		// Obtain helper used to draw on the image
		drawingHelper = imageView.getDrawingGroupHelper();

		// Tools are built only after every view reference is set, because each tool receives this
		// fragment and may use its views.
		selectTool = new ExitMode(this);
		drawTool = new FreehandTool(this);
		noteTool = new NoteAnnotationTool(this);
		textTool = new DrawMode(this);

		// Editing always begins in the select tool.
		setActiveTool(selectTool);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The active tool handles the item first. Only when it returns false does the default
		// fragment handling run.
		return activeTool.onMenuItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// activeTool is null until onCreateView has run, and until then the menu is left
		// untouched.
		if (activeTool != null) {
			super.onPrepareOptionsMenu(menu);
			activeTool.onCreateMenu(menu);
		}
	}

	public CommentBubble addNote(PointF pt) {

		// The note is attached to the overlay layout and appended to the list, so it becomes the
		// current note for the next startDrawing.
		CommentBubble note = new CommentBubble(this, overlayLayout, pt);
		notes.add(note);

		return note;
	}

	public void clearAnnotations() {
		// Delete notes
		for (CommentBubble note : notes) {
			// Each note releases its controller before the list is emptied. Then the image
			// drawings and the default ink color are reset.
			note.releaseController();
		}

		notes.clear();
		imageView.resetDrawing();

		InkAnnotation.resetDefaultColor();
	}

	public void finishDrawing() {
		// Ends the gesture by starting the timer on the helper chosen in startDrawing.
		drawingHelper.startTimer();
	}

	public BaseMode getNoteTool() {
		return noteTool;
	}

	public BaseMode getDrawTool() {
		return drawTool;
	}

	public DrawMode getTextTool() {
		return textTool;
	}

	public BaseMode getSelectTool() {
		return selectTool;
	}

	public AnnotationFragmentLayout getFragmentLayout() {
		return fragmentLayout;
	}

	public BaseMode getActiveTool() {
		return activeTool;
	}

	public PointF toImageCoords(PointF pt) {
		// x is shifted by the horizontal scroll view and y by the fragment layout's own scroll.
		// For example, (10, 20) with scrollX 100 and scrollY 50 becomes (110, 70).
		return new PointF(pt.x + scrollView.getScrollX(), pt.y
				+ fragmentLayout.getScrollY());
	}

	public AnnotationElement findElementAt(PointF pt) {
		// Newest notes win. If no note has an element at the point, the image's drawings are
		// searched.
		for (int i = notes.size() - 1; i >= 0; i--) {
			AnnotationElement el = notes.get(i).hitTest(pt);

			if (el != null) {
				return el;
			}
		}

		return imageView.getDrawingGroupHelper().findAnnotationAt(pt);
	}

	public boolean hasElements() {
		return notes.size() > 0 || imageView.hasDrawingGroups();
	}

	public void moveDrawing(PointF pt) {
		drawingHelper.moveActive(pt);
	}

	public void commitTool() {
		activeTool.onBack();
	}

	public void removeElement(CommentBubble note) {
		InkLayer targetGroup;
		// Determine the group helper that takes over the note's drawings
		int idx = notes.indexOf(note);
		if (idx > 0) {
			targetGroup = notes.get(idx - 1).getControls();
		} else {
			targetGroup = imageView.getDrawingGroupHelper();
		}

		notes.remove(note);
		overlayLayout.removeView(note.getView());
		targetGroup.merge(note.getControls());
	}
}
