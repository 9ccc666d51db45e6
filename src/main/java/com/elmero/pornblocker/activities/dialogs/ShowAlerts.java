/*
 * Shows the app's modal alert dialogs. Three showAlert overloads build a dialog through
 * SimpleDialogBuilder with a title, message, icon and positive button. They differ in which
 * callbacks they attach, and each adds a cancel button when hasCancel is true. The named helpers
 * below only choose string resources, an icon, the button label and whether a cancel button
 * appears, then hand off to one of those overloads. ShowTrialUpgradeDialog instead builds an
 * AlertDialog from custom layouts and wires its buttons once the dialog is shown.
 */
package com.elmero.pornblocker.activities.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.elmero.pornblocker.R;

public class ShowAlerts {

    public static boolean isRateAlertShowed = false;

    /**
     * Callback for a positive button; ShowTrialUpgradeDialog also uses it for its cancel button.
     */
    public interface onClickInterface {
        void onOkClick();
    }

    /**
     * Callback for the cancel button; only the three-callback overload and the helpers that reach
     * it use it.
     */
    public interface onCancelClickInterface {
        void onCancelClick();
    }

    /**
     * No callback runs on either button, which suits messages that the user only has to read.
     */
    public static void showAlert(Context context, String title, String text, boolean hasCancel, int icon, String buttonName) {
        SimpleDialogBuilder simpleDialog = new SimpleDialogBuilder(context);
        simpleDialog.setTitle(title);
        simpleDialog.setMessage(text);
        simpleDialog.setCancelable(false);
        simpleDialog.setIcon(icon);
        simpleDialog.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        if (hasCancel) {
            simpleDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        simpleDialog.create().show();
    }

    /**
     * Only the positive button reports back, and onOk is called without a null check, so callers
     * must supply one; the cancel button, if added, has no callback.
     */
    public static void showAlert(Context context, String title, String text, boolean hasCancel, int icon, String buttonName, final onClickInterface onOk) {
        SimpleDialogBuilder simpleDialog = new SimpleDialogBuilder(context);
        simpleDialog.setTitle(title);
        simpleDialog.setMessage(text);
        simpleDialog.setCancelable(false);
        simpleDialog.setIcon(icon);
        simpleDialog.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOk.onOkClick();
            }
        });


        if (hasCancel) {
            simpleDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        simpleDialog.create().show();
    }

    /**
     * Both buttons report back. onCancel matters only when hasCancel is true, and neither callback
     * is checked for null.
     */
    public static void showAlert(Context context, String title, String text, boolean hasCancel, int icon, String buttonName, final onClickInterface onOk, final onCancelClickInterface onCancel) {
        SimpleDialogBuilder simpleDialog = new SimpleDialogBuilder(context);
        simpleDialog.setTitle(title);
        simpleDialog.setMessage(text);
        simpleDialog.setCancelable(false);
        simpleDialog.setIcon(icon);
        simpleDialog.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOk.onOkClick();
            }
        });

        if (hasCancel) {
            simpleDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancel.onCancelClick();
                }
            });
        }

        simpleDialog.create().show();
    }

    /**
     * The buttons live in the custom body layout, so they can be found and wired only in the show
     * listener, after the dialog has installed its content.
     */
    public static void ShowTrialUpgradeDialog(final Context context, final onClickInterface onOk, final onClickInterface onCancel) {
        final AlertDialog.Builder freeTrialUpgradeBuilder = new AlertDialog.Builder(context);
        View dialogTitleView = View.inflate(context, R.layout.upgrade_subscription_dialog_header, null);
        freeTrialUpgradeBuilder.setCustomTitle(dialogTitleView);
        freeTrialUpgradeBuilder.setView(R.layout.upgrade_subscription_dialog);


        // No cancelable setting is made, so the dialog keeps the default, and a back press closes
        // it without running either callback.
        final AlertDialog alert = freeTrialUpgradeBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                MaterialButton upgradeButton = (MaterialButton) alert.findViewById(R.id.upgrade_button);
                MaterialButton cancelUpgradeButton = (MaterialButton) alert.findViewById(R.id.cancel_upgrade_button);
                upgradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Each button runs its callback first and then cancels the dialog.
                        onOk.onOkClick();

                        alert.cancel();
                    }
                });

                cancelUpgradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        // The cancel callback is also an onClickInterface, so its onOkClick stands
                        // for the cancel action.
                        onCancel.onOkClick();


                        alert.cancel();
                    }
                });

            }
        });
        alert.show();
    }

    /**
     * A single OK button and no cancel button; tapping OK runs onOk.
     */
    public static void UninstallAlert(Context context, final onClickInterface onOk) {
        String title = context.getString(R.string.uninstall_protection);
        String text = context.getString(R.string.uninstall_protection_description);
        boolean hasCancel = false;
        int icon = R.drawable.ic_delete_light_grey_24dp;
        String buttonName = context.getText(R.string.ok).toString();
        ShowAlerts.showAlert(context, title, text, hasCancel, icon, buttonName, new onClickInterface() {
            @Override
            public void onOkClick() {
                onOk.onOkClick();
            }
        });
    }

    /**
     * Same one-button flow as UninstallAlert, with the autoload title and message and a flash
     * icon.
     */
    public static void AutoloadAlert(Context context, final onClickInterface onOk) {
        String title = context.getString(R.string.autoload_alert_title);
        String text = context.getString(R.string.autoload_alert_description);
        boolean hasCancel = false;
        int icon = R.drawable.ic_flash_on_light_grey_24dp;
        String buttonName = context.getText(R.string.ok).toString();
        ShowAlerts.showAlert(context, title, text, hasCancel, icon, buttonName, new onClickInterface() {
            @Override
            public void onOkClick() {
                onOk.onOkClick();
            }
        });
    }

    /**
     * Notice about DNS caching, with one OK button that runs onOk.
     */
    public static void DnsAlert(Context context, final onClickInterface onOk) {
        String title = context.getString(R.string.dns_caching);
        String text = context.getString(R.string.dns_caching_description);
        boolean hasCancel = false;
        int icon = R.drawable.ic_warning_light_grey_24dp;
        String buttonName = context.getText(R.string.ok).toString();
        ShowAlerts.showAlert(context, title, text, hasCancel, icon, buttonName, new onClickInterface() {
            @Override
            public void onOkClick() {
                onOk.onOkClick();
            }
        });
    }

    /**
     * Same flow as DnsAlert; only the title and message resources differ.
     */
    public static void DnsModifiedAlert(Context context, final onClickInterface onOk) {
        String title = context.getString(R.string.dns_modified);
        String text = context.getString(R.string.dns_modified_description);
        boolean hasCancel = false;
        int icon = R.drawable.ic_warning_light_grey_24dp;
        String buttonName = context.getText(R.string.ok).toString();
        ShowAlerts.showAlert(context, title, text, hasCancel, icon, buttonName, new onClickInterface() {
            @Override
            public void onOkClick() {
                onOk.onOkClick();
            }
        });
    }

    /**
     * A cancel button is shown, but the call goes through the overload that takes only onOk, so
     * cancelling closes the dialog without a callback.
     */
    public static void SubscribeAlert(Context context, final onClickInterface onOk) {
        String title = context.getString(R.string.subscription_warning_title);
        String text = context.getString(R.string.subscription_warning);
        boolean hasCancel = true;
        int icon = R.drawable.ic_credit_card_light_grey_24dp;
        String buttonName = context.getString(R.string.subscription_button);
        ShowAlerts.showAlert(context, title, text, hasCancel, icon, buttonName, new onClickInterface() {
            @Override
            public void onOkClick() {
                    onOk.onOkClick();
            }
        });
    }

    /**
     * Connection-error notice with a single OK button and no callback at all.
     */
    public static void SubscribeError(Context context){
        String title = context.getString(R.string.connection_error_short);
        String text = context.getString(R.string.connection_error);
        boolean hasCancel = false;
        int icon = R.drawable.ic_warning_light_grey_24dp;
        String buttonName = context.getText(R.string.ok).toString();
        ShowAlerts.showAlert(context, title, text, hasCancel, icon, buttonName);
    }

    /**
     * Passes both callbacks straight through. The positive button is labelled with the next
     * string, and the cancel button runs occi.
     */
    public static void AccessibilityAlert(Context context, final onClickInterface oci, final onCancelClickInterface occi){
        String title = context.getString(R.string.accessibility_alert_title);
        String text = context.getString(R.string.accessibility_alert_description);
        boolean hasCancel = true;
        int icon = R.drawable.ic_warning_light_grey_24dp;
        String buttonName = context.getString(R.string.next);
        ShowAlerts.showAlert(context, title, text, hasCancel, icon, buttonName, oci, occi);
    }

    /**
     * Each callback is wrapped in one that only forwards to it, which behaves the same as passing
     * them directly as AccessibilityAlert does.
     */
    public static void UprotectAlert(Context context, final onClickInterface onOk, final onCancelClickInterface onCancel){
        String title = context.getString(R.string.uprotect_warning_title);
        String text = context.getString(R.string.uprotect_warning_description);
        boolean hasCancel = true;
        int icon = R.drawable.ic_warning_light_grey_24dp;
        String buttonName = context.getString(R.string.next);
        ShowAlerts.showAlert(context, title, text, hasCancel, icon, buttonName, new onClickInterface() {
            @Override
            public void onOkClick() {
                onOk.onOkClick();
            }
        }, new onCancelClickInterface() {
            @Override
            public void onCancelClick() {
                onCancel.onCancelClick();
            }
        });
    }

    /**
     * Same flow as UprotectAlert, with the device-admin title and message.
     */
    public static void DeviceAdminAlert(Context context, final onClickInterface onOk, final onCancelClickInterface onCancel){
        String title = context.getString(R.string.device_admin_uprotect_alert_title);
        String text = context.getString(R.string.device_admin_uprotect_alert_description);
        boolean hasCancel = true;
        int icon = R.drawable.ic_warning_light_grey_24dp;
        String buttonName = context.getString(R.string.next);
        ShowAlerts.showAlert(context, title, text, hasCancel, icon, buttonName, new onClickInterface() {
            @Override
            public void onOkClick() {
                onOk.onOkClick();
            }
        }, new onCancelClickInterface() {
            @Override
            public void onCancelClick() {
                onCancel.onCancelClick();
            }
        });
    }

    /**
     * Differs from DeviceAdminAlert only in its message resource.
     */
    public static void DeviceAdminAlertMain(Context context, final onClickInterface onOk, final onCancelClickInterface onCancel){
        String title = context.getString(R.string.device_admin_uprotect_alert_title);
        String text = context.getString(R.string.device_admin_activate);
        boolean hasCancel = true;
        int icon = R.drawable.ic_warning_light_grey_24dp;
        String buttonName = context.getString(R.string.next);
        ShowAlerts.showAlert(context, title, text, hasCancel, icon, buttonName, new onClickInterface() {
            @Override
            public void onOkClick() {
                onOk.onOkClick();
            }
        }, new onCancelClickInterface() {
            @Override
            public void onCancelClick() {
                onCancel.onCancelClick();
            }
        });
    }

    /**
     * One-button notice with the same flow as AutoloadAlert, using its own title and message
     * resources.
     */
    public static void AutoloadXiaomiAlert(Context context, final onClickInterface onOk) {
        String title = context.getString(R.string.miui_alert_title);
        String text = context.getString(R.string.miui_alert_description);
        boolean hasCancel = false;
        int icon = R.drawable.ic_flash_on_light_grey_24dp;
        String buttonName = context.getText(R.string.ok).toString();
        ShowAlerts.showAlert(context, title, text, hasCancel, icon, buttonName, new onClickInterface() {
            @Override
            public void onOkClick() {
                onOk.onOkClick();
            }
        });
    }

    /**
     * One button, labelled with the turn_off string, that runs onOk; no cancel button is added.
     */
    public static void BatteryOptimizationAlert(Context context, final onClickInterface onOk) {
        String title = context.getString(R.string.battery_optimization_alert_title);
        String text = context.getString(R.string.battery_optimization_alert_description);
        boolean hasCancel = false;
        int icon = R.drawable.ic_battery_charging_full_light_grey_24dp;
        String buttonName = context.getText(R.string.turn_off).toString();
        ShowAlerts.showAlert(context, title, text, hasCancel, icon, buttonName, new onClickInterface() {
            @Override
            public void onOkClick() {
                onOk.onOkClick();
            }
        });
    }

}
