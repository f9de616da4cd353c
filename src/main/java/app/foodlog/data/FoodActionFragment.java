/*
 * Shows three buttons: add a food, search foods and view the report. When help mode is on, a click
 * shows that button's help text instead of acting. Add and search are passed to the hosting
 * activity through FoodActions, which onAttach() takes from the context. The report button opens
 * foods.html from the app's external files directory in a viewer app, or shows a message dialog
 * when the file is absent or no viewer exists. The help mode flag is saved in the instance state
 * and restored when the view is created again.
 */
package app.foodlog.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.messagedialog.MessageDialogFragment;

import com.veltato.foodlog.R;

import java.io.File;

/** A Fragment with UI elements showing the add food button, the
 * search foods button and the view report button.
 */
public class FoodActionFragment extends Fragment implements View.OnClickListener, HelpModeListener {

    public static final String TAG = "FoodActionFrag";
    public static final String HELP_SECTION = "food_actions_fragment";
    public static final String HELP_MODE_KEY = "helpmode";

    /**
     * Set in onAttach(); onClick() calls it for the add and search buttons.
     */
    public FoodActions listener;
    public View rootView;
    public boolean helpMode = false;

    private void showFoodsReport() {
        // The report is looked up in the app-specific external files directory; this fragment only
        // opens it.
        File report = new File(getActivity().getExternalFilesDir(null), "foods.html");
        if (report.exists()) {
            // A content URI with the authority from resources, together with the read grant flag,
            // lets the viewer app read the file.
            Uri uri = FileProvider.getUriForFile(getActivity(),
                    getString(R.string.uri_authority), report);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "text/html");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // resolveActivity() returns null when no installed app handles text/html; the dialog
            // then shows the file's path instead.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                MessageDialogFragment frag = new MessageDialogFragment();
                frag.setTitleRes(R.string.report_error_title);
                frag.setMessage(String.format(getString(R.string.report_no_html_viewer),
                        report.toString()));
                frag.setPositiveButton(R.string.ok, null);
                frag.show(getFragmentManager(), "report-error");
            }
        } else {
            MessageDialogFragment frag = new MessageDialogFragment();
            frag.setMessageRes(R.string.no_foods_html);
            frag.setPositiveButton(R.string.ok, null);
            frag.show(getFragmentManager(), "no-foods-report");
        }
    }

    /** Creates the fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Button btn;

        // Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_foodaction,
                container, false);
        btn = (Button) this.rootView.findViewById(R.id.searchFoodsBtn);
        btn.setOnClickListener(this);
        btn = (Button) this.rootView.findViewById(R.id.addNewFoodBtn);
        btn.setOnClickListener(this);
        btn = (Button) this.rootView.findViewById(R.id.viewReportBtn);
        btn.setOnClickListener(this);

        // Restores the help mode that onSaveInstanceState() stored, so it survives rotation.
        if (savedInstanceState != null) {
            setHelpMode(savedInstanceState.getBoolean(HELP_MODE_KEY, false));
        }

        return this.rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(HELP_MODE_KEY, isHelpModeOn());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean isHelpModeOn() {
        return this.helpMode;
    }

    @Override
    public void onClick(View v) {
        // Each help key names the section of helptext shown for that button.
        switch (v.getId()) {
            case R.id.addNewFoodBtn:
                if (isHelpModeOn()) {
                    HelpDialog.showHelpFor(R.xml.helptext, HELP_SECTION,
                            "add_food_button");
                } else {
                    this.listener.addFood();
                }
                break;
            case R.id.searchFoodsBtn:
                if (isHelpModeOn()) {
                    HelpDialog.showHelpFor(R.xml.helptext, HELP_SECTION,
                            "search_foods_button");
                } else {
                    this.listener.searchFoods();
                }
                break;
            case R.id.viewReportBtn:
                if (isHelpModeOn()) {
                    HelpDialog.showHelpFor(R.xml.helptext, HELP_SECTION,
                            "view_report_button");
                } else {
                    showFoodsReport();
                }
                break;
        }
    }

    @Override
    public void setHelpMode(boolean mode) {
        this.helpMode = mode;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rethrowing makes attaching to a host that lacks FoodActions fail at once, rather than
        // later on a null listener.
        try {
            this.listener = (FoodActions) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "Activity does not implement FoodActions", e);
            throw e;
        }
    }
}
