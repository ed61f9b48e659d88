/*
 * Shows a pending two-factor approval request taken from the launching intent and lets the user
 * approve, reject or dismiss it. onCreate copies the notification id, type and ApproveRequest from
 * the extras into fields, fills the domain, service and icon views, and wires the three buttons to
 * onClick. Approve and reject each broadcast an intent built by Account2faInfo from those same
 * three fields and then close the screen, while dismiss closes it without broadcasting. When the
 * extras carry no ApproveRequest, only the dismiss button is visible.
 */
package bramevio.trueme.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import util.AppLogger;
import app.util.FabricEvents;
import app.util.ImageDownloadTask;

import bramevio.trueme.cloud.ruby.Authenication.ApproveRequest;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.Account2faInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;

public class Account2faActivity extends BasePinCodeActivity implements View.OnClickListener {
	private static final String logTag = AppLogger.getTagPrefix() + "Account2faActivity";

	/**
	 * Defaults to -1 when the extra is absent, and is passed unchanged into both the approve and
	 * the reject intent.
	 */
	private int notificationId;
	private String type;
	private ApproveRequest approveRequest;

	/**
	 * Approve and reject differ only in the event logged and the Account2faInfo factory used.
	 * Dismiss sends nothing, so nothing is reported back for the request from this screen.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.approve_button:
				AppLogger.logDebug(logTag, "Click Approve button, ApproveRequest");
				FabricEvents.landingPageApprove2faEvent();

				Intent approveIntent = Account2faInfo.getApproveIntent(notificationId, type, approveRequest);
				sendBroadcast(approveIntent);
				finish();
				break;

			case R.id.reject_button:
				FabricEvents.landingPageReject2faEvent();
				AppLogger.logDebug(logTag, "Click Reject button");

				Intent rejectIntent = Account2faInfo.getRejectIntent(notificationId, type, approveRequest);
				sendBroadcast(rejectIntent);
				finish();
				break;

			case R.id.dismiss_button:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SwitchboardManager switchboardManager = SwitchboardManager.getInstance(this);

		// Ignore this Account 2FA request if already in a call (0 means no call)
		if (switchboardManager.getCallingState() != 0) {
			AppLogger.logWarn(logTag, "onCreate() call state != none");
			finish();
		}
		AppLogger.logDebug(logTag, "onCreate()");

		Bundle bundle = getIntent().getExtras();
		this.notificationId = bundle.getInt("notificationId", -1);
		this.type = bundle.getString("type", "2FA");
		// Null when the sender put no approveReq parcel; the branch at the end of onCreate uses
		// that null to switch to the dismiss-only layout.
		this.approveRequest = (ApproveRequest)(bundle.getParcelable("approveReq"));

		setContentView(R.layout.activity_2fa);

		TextView domainText = (TextView) findViewById(R.id.domain);
		TextView serviceText = (TextView) findViewById(R.id.service);

		Button approveButton = (Button) findViewById(R.id.approve_button);
		approveButton.setOnClickListener(this);
		Button rejectButton = (Button) findViewById(R.id.reject_button);
		rejectButton.setOnClickListener(this);
		Button dismissButton = (Button)findViewById(R.id.dismiss_button);
		dismissButton.setOnClickListener(this);

		// Without a request there is nothing to answer, so approve and reject are hidden and the
		// domain and service views keep their layout text.
		if (approveRequest == null) {
			dismissButton.setVisibility(View.VISIBLE);
			approveButton.setVisibility(View.GONE);
			rejectButton.setVisibility(View.GONE);
		} else {
			domainText.setText(approveRequest.domain);
			serviceText.setText(approveRequest.service);
			// The icon is fetched only when a URL is present; otherwise the icon view keeps its
			// layout image.
			if (approveRequest.iconUrl != null) {
				ImageView iconImageView = (ImageView) findViewById(R.id.icon);
				ImageDownloadTask iconDownloadTask = new ImageDownloadTask(iconImageView);
				iconDownloadTask.execute(new String[]{approveRequest.iconUrl});
			}
		}
	}
}
