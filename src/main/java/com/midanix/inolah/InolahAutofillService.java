/*
 * Answers autofill requests from other apps by finding a username and a password field on the
 * current screen and replying with a locked response instead of credentials. walk fills a Found
 * record with the first matching field ids and web domain. onFillRequest passes these, with the
 * package, to AutofillAuthActivity through a PendingIntent, which the system launches when the
 * user taps the "INOLAH Guard" entry. Save requests are acknowledged without storing anything.
 */
package com.midanix.inolah;

import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.text.InputType;
import android.view.View;
import android.view.autofill.AutofillId;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

public class InolahAutofillService extends AutofillService {
  /**
   * Mutable result of one depth-first walk; each field keeps the first value found.
   */
  static final class Found {
    AutofillId user;
    AutofillId pass;
    String domain = "";
    String pkg = "";
  }

  static void walk(AssistStructure.ViewNode n, Found r) {
    if (n.getWebDomain() != null && r.domain.isEmpty()) r.domain = n.getWebDomain();
    String[] hints = n.getAutofillHints();
    int t = n.getInputType();
    int c = t & InputType.TYPE_MASK_CLASS, v = t & InputType.TYPE_MASK_VARIATION;
    // Password fields are text of the password, visible-password or web-password variation, or
    // numbers of the password variation.
    boolean sec = c == InputType.TYPE_CLASS_TEXT && (v == InputType.TYPE_TEXT_VARIATION_PASSWORD || v == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || v == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) || c == InputType.TYPE_CLASS_NUMBER && v == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    // Combines the view's hint text and its resource id name for the keyword match below.
    String id = (n.getHint() == null ? "" : n.getHint().toString()) + " " + (n.getIdEntry() != null ? n.getIdEntry() : "");
    // Declared autofill hints also count: "password" marks the node secret, and "username" or
    // "emailAddress" takes the user slot if it is still free.
    if (hints != null) for (String h : hints) {
      if ("password".equals(h)) sec = true;
      else if (("username".equals(h) || "emailAddress".equals(h)) && r.user == null) r.user = n.getAutofillId();
    }
    // Only views with an id and text autofill type are taken. A non-secret node becomes the user
    // field when its hint or id contains a keyword such as "login" or "email".
    if (n.getAutofillId() != null && n.getAutofillType() == View.AUTOFILL_TYPE_TEXT) {
      if (sec && r.pass == null) r.pass = n.getAutofillId();
      else if (!sec && r.user == null && id.toLowerCase().matches(".*(user|login|email|mail|identifiant|pseudo|account).*")) r.user = n.getAutofillId();
    }
    for (int i = 0; i < n.getChildCount(); i++) walk(n.getChildAt(i), r);
  }

  @Override
  public void onFillRequest(FillRequest req, CancellationSignal cancel, FillCallback cb) {
    List<FillContext> ctxs = req.getFillContexts();
    // The last fill context holds the current screen.
    AssistStructure s = ctxs.get(ctxs.size() - 1).getStructure();
    Found found = new Found();
    found.pkg = s.getActivityComponent() == null ? "" : s.getActivityComponent().getPackageName();
    // Requests for this app itself get no response.
    if (getPackageName().equals(found.pkg)) {
      cb.onSuccess(null);
      return;
    }
    for (int i = 0; i < s.getWindowNodeCount(); i++) walk(s.getWindowNodeAt(i).getRootViewNode(), found);
    if (found.pass == null && found.user == null) {
      cb.onSuccess(null);
      return;
    }
    // Nothing is offered until entries have been stored at least once.
    if (!AutofillStore.has(this)) {
      cb.onSuccess(null);
      return;
    }
    ArrayList<AutofillId> ids = new ArrayList<>();
    if (found.user != null) ids.add(found.user);
    if (found.pass != null) ids.add(found.pass);
    Intent auth = new Intent(this, AutofillAuthActivity.class)
      .putExtra("user", found.user)
      .putExtra("pass", found.pass)
      .putExtra("domain", found.domain)
      .putExtra("pkg", found.pkg);
    // A distinct request code per call keeps each PendingIntent separate, so extras from an
    // earlier request are never reused.
    PendingIntent pi = PendingIntent.getActivity(this, (int) (System.nanoTime() & Integer.MAX_VALUE), auth, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    RemoteViews presentation = new RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
    presentation.setTextViewText(android.R.id.text1, "INOLAH Guard");
    // The ids list holds only the fields that were found, so the lock entry is attached to them.
    cb.onSuccess(new FillResponse.Builder().setAuthentication(ids.toArray(new AutofillId[0]), pi.getIntentSender(), presentation).build());
  }

  @Override
  public void onSaveRequest(SaveRequest req, SaveCallback cb) {
    cb.onSuccess();
  }
}
