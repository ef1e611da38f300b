/*
 * Shows a searchable list of schools and lets the user pick one. onCreate reads the from_outside
 * extra, binds the views and loads the list at once with whatever the search field holds; the
 * search button loads again with the trimmed text. Each reply replaces the list's adapter. A tap
 * on a row either opens the school through ActionEnter or returns its id and name to the calling
 * screen.
 */
package com.obnetia.xiaoquan.module.school;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;
import com.obnetia.xiaoquan.common.control.quickadapter.BaseAdapterHelper;
import com.obnetia.xiaoquan.common.control.quickadapter.QuickAdapter;
import com.obnetia.xiaoquan.common.util.ActionEnter;
import com.obnetia.xiaoquan.common.util.ToastMaker;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择学校
 */
public class ACSelectSchool extends BaseAC {

    @Bind(R.id.school_list)
    ListView mListView;

    @Bind(R.id.search_text)
    EditText mSearchText;

    /**
     * Set once in onCreate from the from_outside extra, which gives false when the extra is
     * absent; select uses it to choose between opening the school and returning a result.
     */
    private boolean isFromOutside = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFromOutside = getIntent().getBooleanExtra("from_outside", false);
        setContentView(R.layout.ac_select_school);
        // bind must run before requestData, because requestData reads mSearchText and its callback
        // writes to mListView; both are null until bound.
        ButterKnife.bind(this);
        requestData();
    }

    @OnClick(R.id.back)
    public void back() {
        onBackPressed();
    }

    @OnClick(R.id.search_btn)
    public void requestData() {
        // The dialog is shown here and hidden only inside the callback, so each reply, success or
        // error, must pass through handleResult to close it.
        showProgressDialog();
        JSONObject p = new JSONObject();
        try {
            // The text is trimmed before sending, e.g. "  No.1 High  " goes out as "No.1 High". If
            // put fails, p becomes null and is passed on as null.
            p.put("key", mSearchText.getText().toString().trim());
        } catch (JSONException e) {
            p = null;
        }
        // The method string school.list and p are combined by Utils.makeHttpParams into the
        // parameters that createPost sends to Config.getHostAPI().
        JSONObject param = Utils.makeHttpParams("school.list", p);
        GsonRequest<SchoolModel> request = RequestFactory.newInstance().createPost(this, Config.getHostAPI(), param,
                new TypeToken<SchoolModel>() {
                }.getType(),
                new ApiCallback<SchoolModel>() {
                    @Override
                    public void handleResult(SchoolModel result, VolleyError error) {
                        // Hidden before the branch, so the dialog closes on both error and
                        // success.
                        hideProgressDialog();
                        if (error != null) {
                            ToastMaker.showError(ACSelectSchool.this, error.getMessage());
                        } else {
                            // A fresh adapter replaces the old one on every reply, so the list
                            // shows only the latest search results.
                            mListView.setAdapter(new QuickAdapter<SchoolModel.SchoolEntity>(ACSelectSchool.this,
                                    R.layout.item_search_school, result.getList()) {
                                @Override
                                protected void convert(BaseAdapterHelper helper, final SchoolModel.SchoolEntity item) {
                                    helper.setText(R.id.school_name, item.getName());
                                    // The listener is set on the row view each time convert runs,
                                    // replacing any earlier one, so a reused row always selects
                                    // the item it now shows.
                                    helper.getView().setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            select(item);
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
        // Nothing is sent until the request is queued here; handleResult runs later, once a reply
        // or an error arrives.
        GlobalApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * With isFromOutside, the int id goes to ActionEnter.goSchool as a string (42 becomes "42")
     * with false, and select itself does not call finish. Otherwise the int id and the name go
     * back to the caller under school_id and school_name, and the screen closes.
     */
    private void select(SchoolModel.SchoolEntity school) {
        if (isFromOutside) {
            ActionEnter.goSchool(this, String.valueOf(school.getId()), false);
        } else {
            Intent intent = new Intent();
            intent.putExtra("school_id", school.getId());
            intent.putExtra("school_name", school.getName());
            // setResult must come before finish, or the caller would not receive the result.
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
