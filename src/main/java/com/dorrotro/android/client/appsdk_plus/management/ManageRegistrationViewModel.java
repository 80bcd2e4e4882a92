/*
 * Holds the outcomes of listing, removing and renaming registrations as LiveData, so a controller
 * can report them through the IManageRegistrationsLiveData callbacks and observers receive them on
 * the main thread.
 */
package com.dorrotro.android.client.appsdk_plus.management;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dorrotro.android.client.appsdk.ResultType;

import org.json.JSONArray;

public class ManageRegistrationViewModel extends ViewModel implements IManageRegistrationsLiveData {

    /**
     * setMethods posts here, so observers read the list, status and message together from one
     * ManageRegResultParam.
     */
    final MutableLiveData<ManageRegResultParam> fidoMethodsLiveData = new MutableLiveData<>();
    final MutableLiveData<Pair<ResultType, String>> removeResult = new MutableLiveData<>();
    final MutableLiveData<Pair<ResultType, String>> renameResult = new MutableLiveData<>();

    private ManageRegistrationController controller = null;

    /**
     * Bundles the list with its status and message so all three reach observers in a single
     * LiveData update.
     */
    public static class ManageRegResultParam {

        public final JSONArray jsonRegList;
        public final ResultType resultType;
        public final String message;

        ManageRegResultParam(JSONArray jsonRegList, ResultType resultType, String message) {
            this.jsonRegList = jsonRegList;
            this.resultType = resultType;
            this.message = message;
        }
    }

    @Override
    public void onRemoveCompleted(ResultType opStatus, String message) {
        // postValue lets these callbacks run on any thread; if several posts land before the main
        // thread runs, observers see only the last.
        removeResult.postValue(new Pair<>(opStatus, message));
    }

    @Override
    public void onRenameCompleted(ResultType opStatus, String message) {
        renameResult.postValue(new Pair<>(opStatus, message));
    }

    @Override
    public void setMethods(JSONArray jsonRegList, ResultType resultType, String message) {
        fidoMethodsLiveData.postValue(new ManageRegResultParam(jsonRegList, resultType, message));
    }

    /**
     * Returns null until setController has been called.
     */
    public ManageRegistrationController getController() {return controller;}
    public MutableLiveData<ManageRegResultParam> getFidoMethodsLiveData () { return fidoMethodsLiveData;}
    public MutableLiveData<Pair<ResultType, String>> getRemoveResult() {return removeResult;}
    public MutableLiveData<Pair<ResultType, String>> getRenameResult() {return renameResult;}

    public void setController(ManageRegistrationController controller) { this.controller = controller; }
}
