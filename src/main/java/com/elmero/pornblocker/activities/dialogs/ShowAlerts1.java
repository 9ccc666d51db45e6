/*
 * Builds and immediately shows modal alert dialogs from static helpers. The generic showAlert
 * overloads wrap AlertDialog.Builder with a neutral OK button and an optional Cancel button, while
 * showSimpleAlert goes through SimpleDialogBuilder's custom layout instead. The named helpers
 * (battery optimisation, autoload, accessibility, device admin and the rest) only choose string
 * and drawable resources and delegate to one of these. They pass the user's choice back through
 * the onClickInterface and onCancelClickInterface callbacks. Every helper calls show() itself, so
 * callers get no dialog handle back, and the Context must be one that can host a dialog window,
 * such as an Activity.
 */
package com.elmero.pornblocker.activities.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.elmero.pornblocker.R;

public class ShowAlerts1 {

    public static boolean isRateAlertShowed = false;

    /**
     * Shows an informational dialog with no result callback. OK is a neutral button whose empty
     * listener relies on AlertDialog closing itself after any button press. Cancel, added only
     * when hasCancelBtn is true, closes the same way, so both buttons end up doing the same thing.
     */
    public static void showAlert(Context context, String title, String description, boolean hasCancelBtn, int icon, String ok) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(description);
        // Not cancelable, so back press and outside taps are ignored and the user can only leave
        // through one of the buttons.
        builder.setCancelable(false);
        builder.setIcon(icon);
        builder.setNeutralButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        if (hasCancelBtn) {
            // The Cancel label always comes from R.string.cancel rather than from a parameter, so
            // it reads the same in every dialog built here.
            builder.setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
        }

        AlertDialog alert;
        alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog as the plain overload, but the OK press is reported through result. Cancel still
     * just closes without notifying anyone. result must be non-null: it is dereferenced only when
     * OK is clicked, so a null fails at that moment rather than when the dialog is built.
     */
    public static void showAlert(Context context, String title, String description, boolean hasCancelBtn, int icon, String ok, final onClickInterface result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(description);
        builder.setCancelable(false);
        builder.setIcon(icon);
        builder.setNeutralButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                result.onOkClick();
            }
        });

        if (hasCancelBtn) {
            builder.setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
        }

        AlertDialog alert;
        alert = builder.create();
        alert.show();
    }

    /**
     * Shows the custom-layout dialog from SimpleDialogBuilder with OK as its positive button.
     * setCancelable is never called, so the builder default of true applies, and back press or an
     * outside tap closes the dialog without calling result. No negative button text is given, so
     * create() hides that button.
     */
    public static void showSimpleAlert(Context context, String title, String description, boolean hasCancelBtn, int icon, String ok, final onClickInterface result) {
        SimpleDialogBuilder simpleDialogBuilder = new SimpleDialogBuilder(context);
        simpleDialogBuilder.setTitle(title);
        simpleDialogBuilder.setMessage(description);
        simpleDialogBuilder.setIcon(icon);
        simpleDialogBuilder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The builder's own click handler cancels the dialog right after this returns, so
                // result does not need to close it.
                result.onOkClick();
            }
        });
        AlertDialog alert = simpleDialogBuilder.create();
        alert.show();
    }

    /**
     * Variant where both buttons report back: OK calls result and Cancel calls nResult. nResult is
     * read only inside the Cancel listener, so when hasCancelBtn is false it is never touched and
     * may be null.
     */
    public static void showAlert(Context context, String title, String description, boolean hasCancelBtn, int icon, String ok, final onClickInterface result, final onCancelClickInterface nResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(description);
        builder.setCancelable(false);
        builder.setIcon(icon);
        builder.setNeutralButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                result.onOkClick();
            }
        });

        if (hasCancelBtn) {
            builder.setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    nResult.onCancelClick();
                }
            });
        }

        AlertDialog alert;
        alert = builder.create();
        alert.show();
    }

    /**
     * Battery optimisation prompt whose single button is labelled from R.string.turn_off. There is
     * no Cancel button and the dialog is not cancelable, so the only way out is pressing that
     * button, which always runs onOk.
     */
    public static void BatteryOptimizationAlert(Context context, final onClickInterface onOk) {
        showAlert(context, context.getString(R.string.battery_optimization_alert_title), context.getString(R.string.battery_optimization_alert_description),
                false, R.drawable.ic_battery_charging_full_light_grey_24dp, context.getText(R.string.turn_off).toString(), new onClickInterface() {
                    @Override
                    public void onOkClick() {
                        // The anonymous wrapper only forwards the call, so onOk is dereferenced at
                        // click time and must be non-null. Every helper below follows the same
                        // pattern.
                        onOk.onOkClick();
                    }
                });
    }

    /**
     * Autoload prompt with a single OK button; as with the battery prompt, dismissing it always
     * runs onOk.
     */
    public static void AutoloadAlert(Context context, final onClickInterface onOk) {
        showAlert(context, context.getString(R.string.autoload_alert_title), context.getString(R.string.autoload_alert_description),
                false, R.drawable.ic_flash_on_light_grey_24dp, context.getText(R.string.ok).toString(), new onClickInterface() {
                    @Override
                    public void onOkClick() {
                        onOk.onOkClick();
                    }
                });

    }

    /**
     * Uninstall protection notice with a single OK button that always leads to onOk.
     */
    public static void UninstallAlert(Context context, final onClickInterface onOk) {
        showAlert(context, context.getString(R.string.uninstall_protection), context.getString(R.string.uninstall_protection_description),
                false, R.drawable.ic_delete_light_grey_24dp, context.getText(R.string.ok).toString(), new onClickInterface() {
                    @Override
                    public void onOkClick() {
                        onOk.onOkClick();
                    }
                });
    }

    /**
     * DNS caching warning with a single OK button that always leads to onOk.
     */
    public static void DnsAlert(Context context, final onClickInterface onOk) {
        showAlert(context, context.getString(R.string.dns_caching), context.getString(R.string.dns_caching_description),
                false, R.drawable.ic_warning_black_24dp, context.getText(R.string.ok).toString(), new onClickInterface() {
                    @Override
                    public void onOkClick() {
                        onOk.onOkClick();
                    }
                });
    }

    /**
     * Subscription prompt built through the custom layout, which shows only the subscription
     * button. That layout dialog stays cancelable, so back press or an outside tap can close it
     * without onOk ever running; callers must not depend on onOk being called.
     */
    public static void SubscribeAlert(Context context, final onClickInterface onOk) {
        showSimpleAlert(context, context.getString(R.string.subscription_warning_title), context.getString(R.string.subscription_warning),
                true, R.drawable.ic_credit_card_light_grey_24dp, context.getString(R.string.subscription_button), new onClickInterface() {
                    @Override
                    public void onOkClick() {
                        onOk.onOkClick();
                    }
                });
    }

    /**
     * Connection error notice with no callback; OK is the only way out and simply closes it.
     */
    public static void SubscribeError(Context context) {
        showAlert(context, context.getString(R.string.connection_error_short), context.getString(R.string.connection_error),
                false, R.drawable.ic_warning_black_24dp, context.getText(R.string.ok).toString());
    }

    /**
     * Accessibility prompt with Next and Cancel buttons. Only Next reaches onOk; Cancel closes
     * silently, because this uses the overload without a cancel callback.
     */
    public static void AccessibilityAlert(Context context, final onClickInterface onOk) {
        showAlert(context, context.getString(R.string.accessibility_alert_title), context.getString(R.string.accessibility_alert_description),
                true, R.drawable.ic_warning_black_24dp, context.getString(R.string.next), new onClickInterface() {
                    @Override
                    public void onOkClick() {
                        onOk.onOkClick();
                    }
                });
    }

    /**
     * Same title and Next/Cancel buttons as AccessibilityAlert but with a different description,
     * and Cancel is reported through onCancel, so the caller hears about either choice. Both
     * callbacks must be non-null, since each wrapper dereferences its target when its button is
     * pressed.
     */
    public static void AccessibilityAlertMain(Context context, final onClickInterface onOk, final onCancelClickInterface onCancel) {
        showAlert(context, context.getString(R.string.accessibility_alert_title), context.getString(R.string.str_accessibility_desc),
                true, R.drawable.ic_warning_black_24dp, context.getString(R.string.next), new onClickInterface() {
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
     * Uprotect warning with Next and Cancel; Next calls onOk and Cancel calls onCancel. Since
     * neither back press nor an outside tap closes it, exactly one of the two callbacks runs per
     * dialog.
     */
    public static void UprotectAlert(Context context, final onClickInterface onOk, final onCancelClickInterface onCancel) {
        showAlert(context, context.getString(R.string.uprotect_warning_title), context.getString(R.string.uprotect_warning_description),
                true, R.drawable.ic_warning_black_24dp, context.getString(R.string.next), new onClickInterface() {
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
     * Device admin prompt with Next and Cancel; Next calls onOk and Cancel calls onCancel.
     */
    public static void DeviceAdminAlert(Context context, final onClickInterface onOk, final onCancelClickInterface onCancel) {
        showAlert(context, context.getString(R.string.device_admin_uprotect_alert_title), context.getString(R.string.device_admin_uprotect_alert_description),
                true, R.drawable.ic_warning_black_24dp, context.getString(R.string.next), new onClickInterface() {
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
     * Shares the title and buttons of DeviceAdminAlert but uses R.string.device_admin_activate as
     * its message.
     */
    public static void DeviceAdminAlertMain(Context context, final onClickInterface onOk, final onCancelClickInterface onCancel) {
        showAlert(context, context.getString(R.string.device_admin_uprotect_alert_title), context.getString(R.string.device_admin_activate),
                true, R.drawable.ic_warning_black_24dp, context.getString(R.string.next), new onClickInterface() {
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
     * Variant of AutoloadAlert with the miui_alert strings and the same single OK button that
     * always leads to onOk.
     */
    public static void AutoloadXiaomiAlert(Context context, final onClickInterface onOk) {
        showAlert(context, context.getString(R.string.miui_alert_title), context.getString(R.string.miui_alert_description),
                false, R.drawable.ic_flash_on_light_grey_24dp, context.getText(R.string.ok).toString(), new onClickInterface() {
                    @Override
                    public void onOkClick() {
                        onOk.onOkClick();
                    }
                });

    }

    /**
     * Callback for the Cancel button. It is used only by the overload that takes it, and only when
     * hasCancelBtn is true.
     */
    public interface onCancelClickInterface {
        void onCancelClick();
    }

    /**
     * Callback for the OK or Next button, used by showAlert, showSimpleAlert and every named
     * helper that takes onOk.
     */
    public interface onClickInterface {
        void onOkClick();
    }

}
