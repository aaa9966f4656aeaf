/*
 * Page fragment that wraps the pagePair layout in a full-size RelativeLayout and exposes that
 * layout's primary and secondary containers to its caller. The page number comes from the "num"
 * argument set by newInstance.
 */
package app.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.R;

public class PagePairFragment extends Fragment {

    ViewGroup primaryContainer;
    ViewGroup secondaryContainer;
    int pageNumber;

    public static PagePairFragment newInstance(int pageNumber) {
        PagePairFragment f = new PagePairFragment();
        Bundle args = new Bundle();
        args.putInt("num", pageNumber);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to page 0 when the fragment was created without arguments.
        pageNumber = getArguments() != null ? getArguments().getInt("num") : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout container2 = new RelativeLayout(getActivity());
        container2.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));

        // With attachToRoot true, inflate returns the wrapper itself, so the lookups below search
        // the inflated layout through it.
        View content = inflater.inflate(R.layout.pagePair, container2, true);

        primaryContainer = (ViewGroup)content.findViewById(R.id.primaryContainer);
        secondaryContainer = (ViewGroup)content.findViewById(R.id.secondaryContainer);

        return container2;
    }

    /**
     * Both getters return null until onCreateView has run.
     */
    public View getSecondaryContainer() {
        return secondaryContainer;
    }

    public View getPrimaryContainer() {
        return primaryContainer;
    }
}
