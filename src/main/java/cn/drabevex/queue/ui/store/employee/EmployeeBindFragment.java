/*
 * Binds the signed-in user to a store as an employee by phone number. The confirm button checks
 * the phone field, then posts it to the storeEmployeeBind endpoint on an IO thread and handles the
 * reply on the main thread. On success it records a restart flag in preferences and leaves the
 * screen.
 */
package cn.drabevex.queue.ui.store.employee;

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

import java.util.Map;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.response.model.EasyListResponse;
import cn.drabevex.easyandroid.dialog.AppCompatBaseDialogFragment;
import cn.drabevex.easyandroid.dialog.EasyAlertDialogFragment;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.util.PreferencesUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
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

    /**
     * The phone field is read for the empty check and read again inside the background request.
     */
    protected EditText phoneInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.employee_add_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleBar = (TitleBar) ViewFindUtils.findView(view, R.id.titlebar);
        titleBar.setTitle(R.string.store_joinin_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        phoneInput = (EditText) ViewFindUtils.findView(view, R.id.employee_add_phone);
        // The employee_add layout is reused here; its title and tip come from the store_joinin
        // strings.
        ViewFindUtils.setTextResource(view, R.id.employee_add_tip, R.string.store_joinin_tip4);

        ViewFindUtils.setOnClickListener(view, R.id.employee_add_confirm, new View.OnClickListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onClick(View v) {
                // An empty field shows a notice dialog and sends nothing.
                if(TextUtils.isEmpty(phoneInput.getText())){
                    EasyAlertDialogFragment.newInstance().title(R.string.dialog_notice).content(R.string.employee_add_phone_hint).positiveButton(R.string.dialog_know, null).show(activity);
                    return;
                }
                LoadingDialogFragment.newInstance().message(R.string.tips_waiting).show(activity);
                // Observable.just("") only starts the chain and its string is ignored; the map
                // step runs the blocking HTTP post on the Schedulers.io thread chosen below.
                Observable.just("").map(new Function<String, EasyListResponse<Employee>>() {
                    @Override
                    public EasyListResponse<Employee> apply(String s) throws Throwable {
                        Map<String, String> params = new ArrayMap<>();
                        params.put("employeePhone", phoneInput.getText().toString());
                        params.put("page", "1");
                        // Posts employeePhone and page 1 as parameters and parses the reply as an
                        // EasyListResponse of Employee.
                        return ((EasyHttpPost) ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeBind")).params(params)).executeToEasyList(Employee.class);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyListResponse<Employee>>() {
                    @Override
                    public void accept(EasyListResponse<Employee> EasyResponse) throws Throwable {
                        // The loading dialog closes first, and the server message is toasted
                        // whatever the code.
                        AppCompatBaseDialogFragment.dismissDialog(activity);
                        ToastUtils.show(activity, EasyResponse.message);
                        // Code 0 means the bind succeeded: 1 is stored under the restart_app
                        // preference key, and the screen is left through onBackPressed.
                        if(EasyResponse.code == 0){
                            PreferencesUtils.putInt(activity, "restart_app", 1);
                            activity.onBackPressed();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Throwable {
                        // Request or parse failures close the dialog and toast the exception
                        // message.
                        AppCompatBaseDialogFragment.dismissDialog(activity);
                        ToastUtils.show(activity, throwable.getMessage());
                    }
                });
            }
        });
    }
}
