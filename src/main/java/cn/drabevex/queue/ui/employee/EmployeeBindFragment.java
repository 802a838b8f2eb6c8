/*
 * Sends the entered phone number to the bind endpoint and reports the outcome. It reuses the
 * add-employee layout with its own title and tip, requires a non-empty phone field, shows a
 * loading dialog and posts on an IO thread without any store id. On the main thread every outcome
 * dismisses dialogs and toasts the message; on success it also stores a restart_app preference of
 * 1 before leaving the screen.
 */
package cn.drabevex.queue.ui.employee;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.data.bean.EasyListBean;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.common.PreferencesUtils;
import cn.drabevex.easyandroid.common.ToastUtils;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class EmployeeBindFragment extends EasyFragment {
    protected TitleBar titleBar;
    protected EditText phoneInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Shares the employee_add_fragment layout, so the view ids below are the add screen's ids.
        return inflater.inflate(R.layout.employee_add_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar = (TitleBar) ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.store_joinin_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        phoneInput = (EditText) ViewFindUtils.findView(view, R.id.employee_add_phone);

        ViewFindUtils.setTextContent(view, R.id.employee_add_tip, R.string.store_joinin_tip4);

        ViewFindUtils.setOnClickListener(view, R.id.employee_add_confirm, new View.OnClickListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onClick(View v) {
                // Empty input shows a notice and returns before any loading dialog or request
                // starts.
                if (TextUtils.isEmpty(phoneInput.getText())) {
                    EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(R.string.employee_add_phone_hint).positiveButton(R.string.dialog_know, null).show(activity);
                    return;
                }

                LoadingDialogFragment.newInstance().text(R.string.tips_waiting).show(activity);

                // The empty string only starts the chain; the value named storeId is unused, and
                // the request carries just the phone number and page.
                Observable.just("").map(new Function<String, EasyListBean<Employee>>() {
                    @Override
                    public EasyListBean<Employee> apply(String storeId) throws Throwable {
                        ArrayMap<String, String> params = new ArrayMap<>();
                        // Read on the IO thread when the request is built, so later edits before
                        // this point are included.
                        params.put("employeePhone", phoneInput.getText().toString());
                        params.put("page", "1");
                        return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeBind")).params(params).executeToEasyList(Employee.class);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyListBean<Employee>>() {
                    @Override
                    public void accept(EasyListBean<Employee> result) throws Throwable {
                        AppCompatBaseDialogFragment.dismissAll(activity);
                        ToastUtils.toast(activity, result.message);
                        if (result.code == 0) {
                            // The flag is written before onBackPressed, so it is already stored in
                            // preferences when the previous screen resumes.
                            PreferencesUtils.putInt(activity, "restart_app", 1);
                            activity.onBackPressed();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Throwable {
                        AppCompatBaseDialogFragment.dismissAll(activity);
                        // Any exception from the request lands here; the screen stays open so the
                        // user can try again.
                        ToastUtils.toast(activity, throwable.getMessage());
                    }
                });
            }
        });
    }
}
