/*
 * Shows a terms-acceptance screen where the Next button follows the checkbox: checking it enables
 * Next and unchecking disables it. Pressing Next pops this fragment off the back stack and then
 * runs the callback given through setCallback. The terms and policy links open WebActivity with a
 * title and a URL read from the stored AppParams row.
 */
package com.tallerex.mobile.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.WebActivity;
import com.tallerex.mobile.data.models.AppParams;

public class AgreeFragment extends Fragment {

    /**
     * Must be set through setCallback before Next is pressed, since the click handler runs it with
     * no null check.
     */
    Runnable callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frgm_terms, null);
        Button nextButton = (Button) view.findViewById(R.id.next_button);
        ((CheckBox) view.findViewById(R.id.agree_box)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                nextButton.setEnabled(b);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is popped before the callback runs, so the callback works with this
                // screen already removed from the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
                callback.run();
            }
        });
        view.findViewById(R.id.terms_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(true);
            }
        });
        view.findViewById(R.id.policy_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(false);
            }
        });
        return view;
    }

    // true opens the terms of use page, false the privacy policy page
    private void openLink(boolean terms) {
        // Reads a single AppParams row; if none is stored, tapping a link does nothing.
        AppParams  appParams = Select.from(AppParams.class).fetchSingle();
        if(appParams != null){
            Intent intent = new Intent(getActivity(), WebActivity.class);
            // The title and URL are both chosen by the same flag, so the terms title always goes
            // with the TOU page URL and the policy title with the privacy page URL.
            intent.putExtra("ARG_NAME", getString(terms ? R.string.terms_title: R.string.policy_title));
            intent.putExtra("ARG_OBJ", terms ? appParams.getTOUPageUrl() : appParams.getPrivacyPageURL());
            startActivity(intent);

        }
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }
}
