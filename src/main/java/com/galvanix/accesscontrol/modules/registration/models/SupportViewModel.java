package com.galvanix.accesscontrol.modules.registration.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.galvanix.accesscontrol.AccessControlApplication;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.modules.registration.utils.EstateSupportContract;
import com.galvanix.openitemsdk.helpers.JSONHelper;
import com.galvanix.openitemsdk.helpers.http.HttpClientHelper;

import org.json.JSONObject;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * State of the support form. Each field is kept in a MutableLiveData that the activity observes.
 * The estate counts as valid once it was chosen from the estate directory's suggestions or names
 * the registered estate; a non-generic app is fixed to its own estate, which is always valid.
 */
public class SupportViewModel extends ViewModel {

    public static int REQUEST_CODE_SUPPORT_EMAIL = 840;

    public boolean isEstateValid = !AppData.getInstance().getIsGenericApp();
    /** The running estate search; a new search disposes of the previous one. */
    public Disposable mSearchEstate;
    /** The outcome of the last estate search, appended to the e-mail body. */
    public String mFilterMessage = "";

    private final MutableLiveData<String> message = new MutableLiveData<>();
    private final MutableLiveData<String> subject = new MutableLiveData<>();
    private final MutableLiveData<String> cellphone = new MutableLiveData<>();
    private final MutableLiveData<String> contactName = new MutableLiveData<>();
    private final MutableLiveData<String> estateComplex = new MutableLiveData<>();
    private final MutableLiveData<String> unitStand = new MutableLiveData<>();
    private final MutableLiveData<Boolean> includeLogs = new MutableLiveData<>(false);
    private final MutableLiveData<List<EstateSupportContract>> autoCompleteEstates = new MutableLiveData<>();
    private final ArrayList<String> additionalEmails = new ArrayList<>();
    private String chosenEstate;

    public String getMessage() {
        return message.getValue();
    }

    public LiveData<String> getMessageObservable() {
        return message;
    }

    public void setMessage(String value) {
        message.setValue(value);
    }

    public String getSubject() {
        return subject.getValue();
    }

    public LiveData<String> getSubjectObservable() {
        return subject;
    }

    public void setSubject(String value) {
        subject.setValue(value);
    }

    public String getCellphone() {
        return cellphone.getValue();
    }

    public LiveData<String> getCellphoneObservable() {
        return cellphone;
    }

    public void setCellphone(String value) {
        cellphone.setValue(value);
    }

    public String getContactName() {
        return contactName.getValue();
    }

    public void setContactName(String value) {
        contactName.setValue(value);
    }

    public String getEstateComplex() {
        return estateComplex.getValue();
    }

    public LiveData<String> getEstateComplexObservable() {
        return estateComplex;
    }

    /**
     * In a generic app the typed estate is valid while it names the estate chosen from the
     * suggestions, or the estate this phone is registered with (AppData client name).
     */
    public void setEstateComplex(String value) {
        estateComplex.setValue(value);
        if (AppData.getInstance().getIsGenericApp()) {
            isEstateValid = sameEstate(value, chosenEstate) || sameEstate(value, AppData.getInstance().getClientName());
        }
    }

    private static boolean sameEstate(String value, String estate) {
        return value != null && estate != null && !estate.trim().isEmpty() && value.trim().equalsIgnoreCase(estate.trim());
    }

    /**
     * Takes an estate picked from the suggestions.
     */
    public void setEstateFromFiltered(String estate) {
        chosenEstate = estate;
        isEstateValid = true;
        estateComplex.setValue(estate);
    }

    public String getUnitStand() {
        return unitStand.getValue();
    }

    public LiveData<String> getUnitStandObservable() {
        return unitStand;
    }

    public void setUnitStand(String value) {
        unitStand.setValue(value);
    }

    public MutableLiveData<Boolean> getIncludeLogs() {
        return includeLogs;
    }

    public void setIncludeLogs(Boolean value) {
        includeLogs.setValue(value);
    }

    public ArrayList<String> getAdditionalEmails() {
        return additionalEmails;
    }

    /**
     * Adds a recipient besides support; empty and repeated addresses are skipped.
     */
    public void setAdditionalEmail(String email) {
        if (email != null && !email.trim().isEmpty() && !additionalEmails.contains(email.trim())) {
            additionalEmails.add(email.trim());
        }
    }

    public LiveData<List<EstateSupportContract>> onAutoCompleteEstates() {
        return autoCompleteEstates;
    }

    /**
     * Searches the estate directory on the licensing server for estates whose name matches the
     * keyword. The matches are the Single's result. A failed search ends the Single with its
     * error and posts an empty list to onAutoCompleteEstates. A non-generic app does not search.
     */
    public Single<List<EstateSupportContract>> filterEstates(String keyword) {
        if (mSearchEstate != null) {
            mSearchEstate.dispose();
        }
        if (!AppData.getInstance().getIsGenericApp()) {
            return Single.just(new ArrayList<>());
        }
        return Single.create(emitter -> {
            String url = AccessControlApplication.getAppContext().getString(R.string.licBaseUrl)
                    + "Home/GetClientContractsForClientName/?clientName=" + URLEncoder.encode(keyword, "UTF-8");
            HttpClientHelper.GET(url, result -> {
                if (result.Error != null || result.JSONArrayResult == null) {
                    Throwable error = result.Error != null ? result.Error : new Exception("Unexpected reply: " + result.StringResult);
                    mFilterMessage = "Estate search for \"" + keyword + "\" failed: " + error.getMessage();
                    autoCompleteEstates.setValue(new ArrayList<>());
                    emitter.tryOnError(error);
                    return;
                }
                List<EstateSupportContract> estates = new ArrayList<>();
                for (int i = 0; i < result.JSONArrayResult.length(); i++) {
                    JSONObject contract = result.JSONArrayResult.optJSONObject(i);
                    if (contract != null) {
                        estates.add(new EstateSupportContract(JSONHelper.getString(contract, "ClientName"), JSONHelper.getString(contract, "RegistrationEmail")));
                    }
                }
                mFilterMessage = "Estate search for \"" + keyword + "\": " + estates.size() + " found.";
                emitter.onSuccess(estates);
            });
        });
    }

    @Override
    protected void onCleared() {
        if (mSearchEstate != null) {
            mSearchEstate.dispose();
        }
    }
}
