/*
 * Screen where a user writes a support query (subject, message, contact name and number,
 * estate/complex, unit/stand) that is kept in SupportViewModel and sent through EmailTask. Values
 * move both ways: view-model LiveData writes into a field only when the text differs, and
 * RxTextView text changes write back into the view model, so the two do not loop. Estate text of
 * four or more characters, after a 300 ms pause, starts filterEstates, and onPredictEstate either
 * picks the single match or shows a dropdown. onCreate seeds the view model from the intent, fixes
 * the estate for non-generic apps and calls bind, and onDestroy disposes the subscriptions.
 */
package com.galvanix.accesscontrol.modules.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.jakewharton.rxbinding4.widget.RxTextView;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.databinding.ActivityEmailSupportBinding;
import com.galvanix.accesscontrol.modules.registration.models.SupportViewModel;
import com.galvanix.accesscontrol.modules.registration.utils.EmailTask;
import com.galvanix.accesscontrol.modules.registration.utils.EstateArrayAdapter;
import com.galvanix.accesscontrol.modules.registration.utils.EstateSupportContract;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.utils.Crashlytics;
import com.galvanix.openitemsdk.utils.PhoneNumberUtil;
import com.wyobi.openitemcore.lib.utils.SnackbarHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SupportActivity extends FragmentActivity {
    private static final String TAG = "SupportEmailActivity";
    /**
     * Set to null in onDestroy; bind and the submit error path check it before use.
     */
    private ActivityEmailSupportBinding binding;
    private SupportViewModel mViewModel;
    /**
     * Holds the text-change subscriptions made in bind, disposed in onDestroy.
     */
    private CompositeDisposable mDisposable;
    /**
     * Spinner shown as the estate field's end icon while an estate search runs.
     */
    private CircularProgressDrawable circularProgressDrawable;


    /**
     * Closing the dropdown and removing the adapter stop further suggestions from reopening; focus
     * moves on to unit/stand, and the estate's registration email becomes an extra recipient.
     */
    private void setEstateComplex(EstateSupportContract estate) {
        if (mViewModel != null) {
            binding.etEstateComplex.dismissDropDown();
            binding.etEstateComplex.setAdapter(null);
            binding.etUnitStandNumber.requestFocus();
            mViewModel.setEstateFromFiltered(estate.toString());
            mViewModel.setAdditionalEmail(estate.registrationEmail);
        }
    }

    /**
     * Checks message, then estate, then contact number, and stops at the first failure, so only
     * one container shows an error: an empty message and an empty number give only the message
     * error. Subject, contact name and unit/stand are not checked.
     */
    private boolean validateSubmissionForm() {

        if (StringHelper.isNullOrWhitespace(mViewModel.getMessage())) {
            binding.messageContainer.setError("Message is a required field.");
            return false;
        }

        if (StringHelper.isNullOrWhitespace(mViewModel.getEstateComplex())) {
            binding.estateContainer.setError("Estate/Complex is a Required Field.");
            return false;
        } else if (!mViewModel.isEstateValid) {
            binding.estateContainer.setError("Estate/Complex needs to be Selected from the List");
            return false;
        }

        if (StringHelper.isNullOrWhitespace(mViewModel.getCellphone())) {
            binding.contactNumberContainer.setError("Contact Number is a required field.");
            return false;
        } else if (!PhoneNumberUtil.validatePhoneNumber(mViewModel.getCellphone())) {
            binding.contactNumberContainer.setError("Invalid Contact Number.");
            return false;
        } else {
            return true;
        }

    }

    /**
     * An empty list changes nothing; exactly one estate is selected at once; two or more are put
     * in a dropdown.
     */
    private void onPredictEstate(final List<EstateSupportContract> estates) {
        EstateArrayAdapter<EstateSupportContract> adapter = new EstateArrayAdapter<>(this, R.layout.spinner_dropdown_item, estates);

        if (estates.size() > 0) {
            if (estates.size() == 1) {
                setEstateComplex(estates.get(0));
            } else {
                // As the user keeps typing, the adapter's filtering may narrow the list to one
                // estate, which is then selected without a click.
                adapter.setFilterListener(filtered -> {
                    Log.d(TAG, "Estates: " + filtered.size());
                    if (filtered != null) {
                        if (filtered.size() == 1) {
                            setEstateComplex(filtered.get(0));
                        }
                    }

                });

                binding.etEstateComplex.setAdapter(adapter);
                binding.etEstateComplex.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item is read through the parent, so the position refers to the
                        // adapter's current filtered list.
                        EstateSupportContract estate = (EstateSupportContract) parent.getItemAtPosition(position);
                        Log.d(TAG, estate.toString());
                        if (mViewModel != null) {
                            setEstateComplex(estate);
                        }
                    }
                });
                // Shows the list straight away rather than waiting for more typing.
                binding.etEstateComplex.showDropDown();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            binding = ActivityEmailSupportBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());

        mDisposable = new CompositeDisposable();

        mViewModel = ViewModelProviders.of(this).get(SupportViewModel.class);

        // Each observer writes only non-empty values that differ from the field, so the
        // text-change subscription echoing the same value back causes no further write.
        mViewModel.getMessageObservable().observe(this, value -> {
            if (!StringHelper.isNullOrEmpty(value)) {
                if (!value.equals(binding.etMessage.getText().toString())) {
                    binding.etMessage.setText(value);
                }
            }
        });

        mViewModel.onAutoCompleteEstates().observe(this, this::onPredictEstate);
        mViewModel.getSubjectObservable().observe(this, value -> {
            if (!StringHelper.isNullOrEmpty(value)) {
                if (!value.equals(binding.etSubject.getText().toString())) {
                    binding.etSubject.setText(value);
                    Log.d(TAG, "Set Subject");
                }
            }
        });

        mViewModel.getUnitStandObservable().observe(this, value -> {
            if (!StringHelper.isNullOrEmpty(value)) {
                if (!value.equals(binding.etUnitStandNumber.getText().toString())) {
                    binding.etUnitStandNumber.setText(value);
                    Log.d(TAG, "Set Unit/Stand");
                }
            }
        });

        mViewModel.getCellphoneObservable().observe(this, value -> {
            if (!StringHelper.isNullOrEmpty(value)) {
                if (!value.equals(binding.etContactNumber.getText().toString())) {
                    binding.etContactNumber.setText(value);
                    Log.d(TAG, "Set Contact Number");
                }
            }
        });

        mViewModel.getEstateComplexObservable().observe(this, value -> {
            if (!StringHelper.isNullOrEmpty(value)) {
                if (!value.equals(binding.etEstateComplex.getText().toString())) {
                    // The trimmed value is written, so an untrimmed value with spaces differs
                    // once, the field gets the trimmed text, and the echo then matches and stops.
                    binding.etEstateComplex.setText(value.trim());
                    Log.d(TAG, "Complex: " + value);
                }
            }

        });

        // Stroke width 5 and centre radius 30 size the spinner for the estate end icon; it is
        // started once and only swapped in and out.
        circularProgressDrawable = new CircularProgressDrawable(this);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();


        String subject = null;
        String body = null;
        String cellphone = null;
        String name = null;
        Boolean includeLogs = null;

        // The intent's name extra is put into the estate field, and unit/stand is not read from
        // the intent.
        if (getIntent() != null) {
               subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
               body = getIntent().getStringExtra(Intent.EXTRA_TEXT);
               cellphone = getIntent().getStringExtra("android.com.wyobi.openitem.PHONENUMBER");
               name = getIntent().getStringExtra("android.com.wyobi.openitem.CLIENTNAME");
               String includeLogsExtra = getIntent().getStringExtra("android.com.wyobi.openitem.INCLUDELOGS");
               try {
                   // Boolean.parseBoolean yields true only for "true" in any letter case; a
                   // missing extra or any other text gives false.
                   includeLogs = Boolean.parseBoolean(includeLogsExtra);
               } catch (Exception e) {
                   includeLogs = false;
               }

               mViewModel.setSubject(subject);
               mViewModel.setMessage(body);
               mViewModel.setEstateComplex(name);
               mViewModel.setCellphone(cellphone);
               mViewModel.setIncludeLogs(includeLogs);
        }
        else {
            // Re-setting the view model's own values makes each observable emit again so the
            // fields show them.
            mViewModel.setSubject(mViewModel.getSubject());
            mViewModel.setMessage(mViewModel.getMessage());
            mViewModel.setCellphone(mViewModel.getCellphone());
            mViewModel.setEstateComplex(mViewModel.getEstateComplex());
            mViewModel.setUnitStand(mViewModel.getUnitStand());
            mViewModel.setIncludeLogs(mViewModel.getIncludeLogs().getValue());
        }

        // Runs after the intent seeding, so for a non-generic app the app name replaces any estate
        // taken from the name extra.
        if (!AppData.getInstance().getIsGenericApp()) {
            //A non-generic app fixes the Estate/Complex to the app's own name
            binding.etEstateComplex.setEnabled(false);
            mViewModel.setEstateComplex(getString(R.string.app_name));
            String cc = AppData.getInstance().getRegistrationEmail();
            if (StringHelper.isNullOrEmpty(cc)) {
                // The string resource is the fallback when AppData has no registration email; the
                // extra recipient is added only if one of the two is non-empty.
                cc = getString(R.string.registration_email);
            }
            if (!StringHelper.isNullOrEmpty(cc)) {
                Log.d(TAG, "Registration Email: " + cc);
                mViewModel.setAdditionalEmail(cc);
            }
            binding.estateContainer.setEndIconDrawable(null);
        } else {
            // In a generic app the end icon clears the estate text and suggestions and hides
            // itself until the search sets it again.
            binding.estateContainer.setEndIconOnClickListener(view -> {
                binding.etEstateComplex.setAdapter(null);
                binding.etEstateComplex.setText("");
                view.setVisibility(View.INVISIBLE);
                binding.etEstateComplex.requestFocus();
            });
        }

        binding.etMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action on the message field sends the query just like the
                // send button; other actions are left to the system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }

                return false;
            }
        });

        bind();
    }

    private void bind() {
        // Does nothing once onDestroy has nulled these fields.
        if (mDisposable != null && binding != null) {
            binding.btnBack.setOnClickListener(view -> {
                finish();
            });
            binding.btnSend.setOnClickListener(view -> {
                submit();
            });

            mDisposable.add(RxTextView.textChanges(binding.etSubject)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            value -> {
                                if (mViewModel != null) { mViewModel.setSubject(value.toString()); }
                            },
                            throwable -> {

                            })
            );

            mDisposable.add(RxTextView.textChanges(binding.etContactName)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            value -> {
                                if (mViewModel != null) { mViewModel.setContactName(value.toString());}
                            },
                            throwable -> {

                            })
            );

            mDisposable.add(RxTextView.textChanges(binding.etMessage)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            value -> {
                                if (mViewModel != null) {
                                    mViewModel.setMessage(value.toString());
                                    // Typing in the field clears its validation error; the contact
                                    // number field below does the same.
                                    binding.messageContainer.setError(null);
                                }
                            },
                            throwable -> {

                            })
            );

            mDisposable.add(RxTextView.textChanges(binding.etContactNumber)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            value -> {
                                if (mViewModel != null) {
                                    mViewModel.setCellphone(value.toString());
                                    binding.contactNumberContainer.setError(null);
                                }
                            },
                            throwable -> {

                            })
            );

            // debounce delivers on a background scheduler, so observeOn brings values back to the
            // main thread before the views are touched. Every value is stored, but only text of
            // four or more characters, counted before trimming, starts a search with the trimmed
            // text: "Oak " searches for "Oak".
            mDisposable.add(RxTextView.textChanges(binding.etEstateComplex)
                    .debounce(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            value -> {
                                if (mViewModel != null) {
                                    mViewModel.setEstateComplex(value.toString());
                                    if (value.toString().length() >= 4) {
                                        String keyword = value.toString().trim();
                                        // The search subscription is kept on the view model so
                                        // onDestroy can dispose it; doOnSubscribe shows the
                                        // spinner and doAfterTerminate restores the clear icon on
                                        // success or error.
                                        mViewModel.mSearchEstate = mViewModel.filterEstates(keyword)
                                                .doOnSubscribe(disposable -> binding.estateContainer.setEndIconDrawable(circularProgressDrawable))
                                                .doAfterTerminate(() -> binding.estateContainer.setEndIconDrawable(R.drawable.met_ic_clear))
                                                .subscribe(
                                                        estates -> onPredictEstate(estates),
                                                        throwable -> {

                                                        }
                                                );
                                        // The estate error is cleared only when a search starts,
                                        // not for shorter text.
                                        binding.estateContainer.setError(null);
                                    }
                                }
                            },
                            throwable -> {

                            }));

            mDisposable.add(RxTextView.textChanges(binding.etUnitStandNumber)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            value -> {
                                if (mViewModel != null) {
                                    mViewModel.setUnitStand(value.toString());
                                }
                            },
                            throwable -> {

                            })
            );

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "" + ((requestCode == SupportViewModel.REQUEST_CODE_SUPPORT_EMAIL && resultCode == Activity.RESULT_OK)));
        Log.d(TAG, "" + SupportViewModel.REQUEST_CODE_SUPPORT_EMAIL + resultCode);
        // When the REQUEST_CODE_SUPPORT_EMAIL activity returns RESULT_CANCELED, this screen
        // reports RESULT_OK and closes; any other result leaves it open.
        if (requestCode == SupportViewModel.REQUEST_CODE_SUPPORT_EMAIL && resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        binding = null;

        // Disposing ends all text-change subscriptions and a search still running, whose
        // callbacks use the binding. Nulling the field turns a later bind() into a no-op.
        if (mViewModel != null && mViewModel.mSearchEstate != null) {
            mViewModel.mSearchEstate.dispose();
        }
        // The field is set to null only when it was not already disposed.
        if (mDisposable != null) {
            if (!mDisposable.isDisposed()) {
                mDisposable.dispose();
                mDisposable = null;
            }
        }
    }

    /**
     * Does nothing when validation fails, since the validator has already set the field error.
     */
    public void submit() {
        if (validateSubmissionForm()) {
            try {
                Date date = new Date();
                // The file name is the date as yyyy-MM-dd in the default time zone, a hyphen, the
                // cellphone and ".txt", so two queries from one number on one day share a name.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String strDate = dateFormat.format(date);
                String fname = strDate + "-" + mViewModel.getCellphone() + ".txt";

                // The include-logs value is read from the view model's LiveData at send time; the
                // five execute arguments go in this fixed order, and the message gets three line
                // breaks and then mFilterMessage appended.
                new EmailTask(this, getFilesDir().toString(), fname, mViewModel.getSubject(), mViewModel.getIncludeLogs().getValue(), mViewModel.getAdditionalEmails())
                        .execute(
                                mViewModel.getCellphone(),
                                mViewModel.getEstateComplex(),
                                mViewModel.getUnitStand(),
                                mViewModel.getMessage() + "\n\n\n" + mViewModel.mFilterMessage,
                                mViewModel.getContactName());


            } catch (Exception ex) {
                // The error is shown and recorded only while the binding still exists.
                if (binding != null) {
                    SnackbarHelper.showExceptionSnackbar(binding.getRoot(), "Exception Submitting Query.");
                    Log.e(TAG, ex.toString());
                    Crashlytics.getInstance().recordException(ex);
                }
            }
        }


    }

}
