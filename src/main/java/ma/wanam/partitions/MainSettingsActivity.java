/*
 * Shows and saves the backup settings: where backups are stored (internal or external card), three
 * backup format checkboxes and a highlight option. All of them live in the default
 * SharedPreferences held in MainApplication.prefs. onCreate binds the widgets into static fields
 * and restores each control from its key. It attaches the listeners only after that, so restoring
 * writes nothing back. A checkbox change is committed at once. A storage change goes through
 * applyStoreLocation, which resolves a directory now and applies the outcome 500 ms later on the
 * ShellTasks handler.
 */
package ma.wanam.partitions;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ads.push.BaseActivity;
import com.ads.push.ShellTasks;

import java.io.File;

public class MainSettingsActivity extends BaseActivity {

    /**
     * The widgets are static so the static getters and the delayed runnable in applyStoreLocation
     * can reach them. Every onCreate reassigns them to the newest views.
     */
    public static RadioButton sdCardRadio;
    public static RadioButton extSdCardRadio;
    public static RadioGroup storageRadioGroup;
    public static TextView backupPathText;
    public static CheckBox gzCheckBox;
    public static CheckBox tarCheckBox;
    public static CheckBox imgCheckBox;
    public static CheckBox highlightCheckBox;
    /**
     * Assigned in onCreate and passed to ShellTasks.resolveBackupDir, so applyStoreLocation
     * depends on onCreate having run first.
     */
    public static Context context;

    /**
     * This static wrapper only forwards to the instance method. The radio group listener uses it
     * for both storage choices.
     */
    public static void setStoreLocation(
            MainSettingsActivity mainSettingsActivity, boolean storeOnInternal) {
        mainSettingsActivity.applyStoreLocation(storeOnInternal);
    }

    public static RadioButton getSdCardRadio() {
        return sdCardRadio;
    }

    public static RadioButton getExtSdCardRadio() {
        return extSdCardRadio;
    }

    public static RadioGroup getStorageRadioGroup() {
        return storageRadioGroup;
    }

    public static TextView getBackupPathText() {
        return backupPathText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_options);
        context=this;

        backupPathText = findViewById(R.id.txtBackupPath);
        storageRadioGroup = findViewById(R.id.rdgExtSdCard);
        sdCardRadio = findViewById(R.id.rdbSdCard);
        extSdCardRadio = findViewById(R.id.rdbExtSdCard);
        gzCheckBox = findViewById(R.id.cbxGZ);
        tarCheckBox = findViewById(R.id.cbxTar);
        imgCheckBox = findViewById(R.id.cbxImg);
        highlightCheckBox = findViewById(R.id.cbxHighlight);

        // The preferences are reassigned on each creation, and every listener below writes through
        // this same object.
        MainApplication.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no saved value the default is true, so a first start selects internal storage.
        boolean storeOnInternal = MainApplication.prefs.getBoolean(
                "store_on_internal_sd", true);
        // Sets MainApplication's flag to the stored choice before any widget is touched.
        MainApplication.setStoreOnInternalSd(storeOnInternal);

		/*verify what's selected according to what's set in
		the shared preferences*/
        // The radio is checked before the group listener is attached below, so restoring the saved
        // choice does not call applyStoreLocation.
        if (storeOnInternal) {
            ((RadioButton) findViewById(R.id.rdbSdCard)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.rdbExtSdCard)).setChecked(true);
        }
        // These run before the checkbox listeners exist, so they commit nothing. The defaults are
        // gz on, tar and img off, and highlight on.
        gzCheckBox.setChecked(MainApplication.prefs.getBoolean("backup_format_gz", true));
        tarCheckBox.setChecked(MainApplication.prefs.getBoolean("backup_format_tar", false));
        imgCheckBox.setChecked(MainApplication.prefs.getBoolean("backup_format_img", false));
        highlightCheckBox.setChecked(MainApplication.prefs.getBoolean("highlight_efs_imei", true));

        // A failed external choice in applyStoreLocation disables the group, and this re-enables
        // it on each creation.
        getStorageRadioGroup().setEnabled(true);

        getStorageRadioGroup().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                              @Override
                                                              public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                                  // Checked IDs other than these two radios are
                                                                  // ignored.
                                                                  if (checkedId == R.id.rdbSdCard) {
                                                                      setStoreLocation(MainSettingsActivity.this, true);
                                                                  } else if (checkedId == R.id.rdbExtSdCard) {
                                                                      setStoreLocation(MainSettingsActivity.this, false);
                                                                  }
                                                              }
                                                          }

        );
        //show the stored backup path, or the default one
        getBackupPathText().setText(getString(R.string.backup_path_) + (ShellTasks.getBackupPath() != null ? ShellTasks.getBackupPath() :
                System.getenv("EXTERNAL_STORAGE") + File.separator + "PartitionsBackups"));


        // commit() writes synchronously, so the new value is stored before the callback returns.
        // Toggling twice simply overwrites the key.
        gzCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                MainApplication.prefs.edit().putBoolean("backup_format_gz", isChecked).commit();
            }
        });

        tarCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                MainApplication.prefs.edit().putBoolean("backup_format_tar", isChecked).commit();
            }
        });

        imgCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                MainApplication.prefs.edit().putBoolean("backup_format_img", isChecked).commit();
            }
        });

        highlightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                MainApplication.prefs.edit().putBoolean("highlight_efs_imei", isChecked).commit();
            }
        });

    }

    /**
     * Sets the in-memory flag at once, then applies the outcome on the ShellTasks handler after
     * 500 ms. If the path is non-null, the requested choice is saved. If it is null for external,
     * the setting falls back to internal and the external radio and the group are disabled. If it
     * is null for internal, nothing is saved. In all cases the label and ShellTasks get the
     * resolved path, or /sdcard/PartitionsBackups when it is null.
     */
    public final void applyStoreLocation(final boolean storeOnInternal) {

        MainApplication.setStoreOnInternalSd(storeOnInternal);
        final String backupPath = ShellTasks.resolveBackupDir(context, storeOnInternal, Boolean.TRUE);

        ShellTasks.getHandler().postDelayed(
                new Runnable() {

                    @Override
                    public void run() {

                        if (backupPath != null) {
                            MainApplication.prefs.edit().putBoolean("store_on_internal_sd", storeOnInternal).commit();
                            MainApplication.setStoreOnInternalSd(storeOnInternal);
                        } else if (!storeOnInternal) {
                            MainApplication.prefs.edit().putBoolean("store_on_internal_sd", true).commit();
                            MainApplication.setStoreOnInternalSd(true);
                            // Checking this radio fires the group listener, so
                            // applyStoreLocation(true) runs again and schedules its own update 500
                            // ms later.
                            getSdCardRadio().setChecked(true); //fall back to internal
                            getExtSdCardRadio().setEnabled(false);
                            getStorageRadioGroup().setEnabled(false);
                        }

                        // The fallback path here is /sdcard, not the EXTERNAL_STORAGE value that
                        // onCreate shows.
                        getBackupPathText().setText(getString(R.string.backup_path_) + (backupPath != null ? backupPath : File.separator + "sdcard" + File.separator + "PartitionsBackups"));
                        ShellTasks.setBackupPath(backupPath != null ? backupPath : File.separator + "sdcard" + File.separator + "PartitionsBackups");

                    }
                }, 500);
    }

}
