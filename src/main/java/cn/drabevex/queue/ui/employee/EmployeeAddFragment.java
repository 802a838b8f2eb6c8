/*
 * Adds an employee to the current store by phone number. The confirm click checks the input, shows
 * a loading dialog, then runs a two-step RxJava chain on an IO thread: the first step makes sure a
 * store id is known, fetching and caching the first store if the cache is empty, and the second
 * posts the phone number to the add endpoint. Results return on the main thread, where every
 * outcome dismisses all dialogs and shows the server or error message; only code 0 leaves the
 * screen.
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
import cn.drabevex.easyandroid.common.ToastUtils;
import cn.drabevex.easyandroid.http.EasyHttp;
import cn.drabevex.easyandroid.http.EasyHttpPost;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import cn.drabevex.queue.ui.store.StoreApi;
import cn.drabevex.queue.ui.store.StoreCache;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class EmployeeAddFragment extends EasyFragment {
    protected TitleBar titleBar;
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
        titleBar.setTitle(R.string.employee_add_title);
        titleBar.setLeftAction(new TitleBar.BackAction(activity));

        // phoneInput is read later from the IO thread inside the chain, so the number sent is
        // whatever the field holds when that step runs.
        phoneInput = (EditText) ViewFindUtils.findView(view, R.id.employee_add_phone);

        ViewFindUtils.setTextContent(view, R.id.employee_add_tip, R.string.store_joinin_tip3);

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

                // The subscription is not stored, which is why CheckResult is suppressed on this
                // method.
                Observable.just(StoreCache.getStoreId(activity)).map(new Function<String, String>() {
                    @Override
                    public String apply(String storeId) throws Throwable {
                        // Only when the cache is empty is the store list requested, synchronously
                        // on this IO thread; the first store returned is saved to StoreCache and
                        // used, while a null result, a nonzero code or an empty list leaves
                        // storeId empty.
                        if (TextUtils.isEmpty(storeId)) {
                            EasyListBean<Store> storeResult = StoreApi.storeList(activity, "", 1, 1).executeToEasyList(Store.class);
                            if (storeResult != null && storeResult.code == 0 && storeResult.list.size() > 0) {
                                StoreCache.saveStore(activity, storeResult.list.get(0));
                                storeId = storeResult.list.get(0).getStoreId();
                            }
                        }
                        return storeId;
                    }
                }).map(new Function<String, EasyListBean<Employee>>() {
                    @Override
                    public EasyListBean<Employee> apply(String storeId) throws Throwable {
                        // The incoming id only decides whether to send; the storeId parameter in
                        // the request is read from StoreCache again.
                        if (!TextUtils.isEmpty(storeId)) {
                            ArrayMap<String, String> params = new ArrayMap<>();
                            params.put("storeId", StoreCache.getStoreId(activity));
                            params.put("employeePhone", phoneInput.getText().toString());
                            params.put("page", "1");
                            return ((EasyHttpPost) EasyHttp.post(activity).url("/api/queueCommon/storeEmployeeAdd")).params(params).executeToEasyList(Employee.class);
                        }
                        // An empty id becomes a local result with code -2, which the subscriber
                        // shows as a toast and, since it is not 0, treats as failure.
                        return new EasyListBean<>(-2, "storeId is empty", null, null);
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<EasyListBean<Employee>>() {
                    @Override
                    public void accept(EasyListBean<Employee> result) throws Throwable {
                        // Closes the loading dialog, and any other dialog of this base type,
                        // before showing the message.
                        AppCompatBaseDialogFragment.dismissAll(activity);
                        ToastUtils.toast(activity, result.message);
                        if (result.code == 0) {
                            // Only code 0 closes the screen, through the activity's back handling.
                            activity.onBackPressed();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Throwable {
                        AppCompatBaseDialogFragment.dismissAll(activity);
                        // Any exception from either map step lands here; the screen stays open
                        // with the entered number so the user can try again.
                        ToastUtils.toast(activity, throwable.getMessage());
                    }
                });
            }
        });
    }
}
