package com.dalbevik.patrol.ui.device;

import android.view.View;

import com.dalbevik.libs.utils.SharedPrefs;
import com.dalbevik.patrol.model.entity.FunctionInfo;
import com.dalbevik.patrol.model.entity.HttpResult;
import com.dalbevik.patrol.model.entity.OrderFunctionInfo;
import com.dalbevik.patrol.model.entity.OrderModuleInfo;
import com.dalbevik.patrol.store.OrgFunctionDao;

import photo.picker.http.ErrorToastSubscriber;

import java.util.ArrayList;

/**
 * Pull-to-refresh on the "module not opened" panel of the device list: stores the organisation's
 * functions that came back and checks the device module (5) again. Only when the stored functions
 * now hold that module is the panel hidden and the device list loaded.
 */
class DeviceListRefreshObserver extends ErrorToastSubscriber<HttpResult<ArrayList<OrderModuleInfo>>> {
    final DeviceListActivity activity;

    DeviceListRefreshObserver(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(HttpResult<ArrayList<OrderModuleInfo>> result) {
        activity.refreshLayout.setRefreshing(false);
        // Each function is stored under the id of the module that lists it, the shape the
        // organization_function table is queried by.
        ArrayList<FunctionInfo> functions = new ArrayList<>();
        if (result.data != null) {
            for (OrderModuleInfo module : result.data) {
                for (OrderFunctionInfo function : module.functions) {
                    FunctionInfo info = new FunctionInfo();
                    info.id = function.id;
                    info.name = function.name;
                    info.module_id = module.id;
                    functions.add(info);
                }
            }
        }
        OrgFunctionDao.saveFunctions(SharedPrefs.getLong("user_org_id"), functions);
        if (OrgFunctionDao.hasFunctionModule(5L)) {
            activity.refreshLayout.setVisibility(View.GONE);
            activity.refreshView.onRefresh();
        }
    }

    @Override
    public void onError(Throwable t) {
        super.onError(t);
        activity.refreshLayout.setRefreshing(false);
    }
}
