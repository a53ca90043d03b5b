/*
 * Builds a consent prompt from a layout: it fills the title, body and call-to-action text from a
 * consent object and reports check changes to the supplied listener. Taps anywhere on the
 * checkbox's container toggle the box, and isChecked gives the owner the current choice.
 */
package it.dralefen.sdk.internal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import it.dralefen.sdk.R;
import it.dralefen.sdk.DralefenPrivacyPolicyConsent;

public class DralefenPrivacyPolicyConsentView extends FrameLayout {

	private AppCompatCheckBox checkBox;
	private TextView body;
	private TextView callToAction;
	private TextView title;
	private ViewGroup checkBoxContainer;
	
	/**
	 * toggle goes through the checkbox, so the supplied check-change listener fires as it does for
	 * a direct tap.
	 */
	private final View.OnClickListener checkBoxContainerListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(checkBox != null) {
				checkBox.toggle();
			}
		}
	};

	public DralefenPrivacyPolicyConsentView(
			Context context,
			CompoundButton.OnCheckedChangeListener checkChangeListener,
			DralefenPrivacyPolicyConsent privacyPolicyConsent) {
		super(context);
		// Inflating with this view as the parent lets the findViewById calls below find the
		// children.
		DralefenPrivacyPolicyConsentView.inflate(context, R.layout.dralefen_consent_view, this);

		checkBox = (AppCompatCheckBox) findViewById(R.id.dralefenConsent_checkBox);
		body = (TextView) findViewById(R.id.dralefenConsent_textView_body);
		callToAction = (TextView) findViewById(R.id.dralefenConsent_textView_callToAction);
		title = (TextView) findViewById(R.id.dralefenConsent_textView_title);
		checkBoxContainer = (ViewGroup) findViewById(R.id.dralefenConsent_viewGroup_checkBoxContainer);

		// A null consent leaves the layout's own texts; null fields become empty strings.
		if(privacyPolicyConsent != null){
			body.setText(privacyPolicyConsent.getBody() != null ? privacyPolicyConsent.getBody() : "");
			callToAction.setText(privacyPolicyConsent.getCallToAction() != null ? privacyPolicyConsent.getCallToAction() : "");
			title.setText(privacyPolicyConsent.getTitle() != null ? privacyPolicyConsent.getTitle() : "");
		}

		checkBox.setOnCheckedChangeListener(checkChangeListener);
		checkBoxContainer.setOnClickListener(checkBoxContainerListener);

		DralefenThemeImpl theme = DralefenThemeImpl.getInstance();
		// A single empty state set matches every state, so the accent color tints the box whether
		// it is checked or not.
		CompoundButtonCompat.setButtonTintList(
				checkBox,
				new ColorStateList(
						new int[][] { new int[0] },
						new int[] { theme.getGlobalAccentColor() }));

	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}
}
