/*
 * Binds a list of DeviceData to swipeable rows that show name, address, serial number, lock status
 * and per-device icons, and turns taps into navigation to the create-password, unlock or settings
 * screens. onBindViewHolder sets every view's text and visibility on each call because holders are
 * reused, then attaches click handlers. Lock and delete actions are passed to the subclass through
 * onLockDevice and onDeleteDevice. The swipe library's item manager closes the other rows when one
 * starts opening, and it relies on each row being bound to it at the end of onBindViewHolder. The
 * device list is held by reference, so the caller's changes appear after a notify.
 */
package com.renranor.datalock_plus.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.renranor.datalock_plus.CreatePasswordActivity;
import com.renranor.datalock_plus.SettingsActivity;
import com.renranor.datalock_plus.UnlockActivity;
import com.renranor.datalock_resources.device.DeviceData;
import com.renranor.datalock_resources.utils.DeviceLockManager;
import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.SecurityUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.securedatalock_plus.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract so the owning screen supplies what locking and deleting a device do.
 */
public abstract class DeviceListAdapter extends RecyclerSwipeAdapter<DeviceListAdapter.DeviceViewHolder> {

    /**
     * The Context.
     */
    private Context context;
    /**
     * The Devices.
     */
    private CopyOnWriteArrayList<DeviceData> devices;
    private ProgressDialog progressDialog;

    /**
     * Instantiates a new Device list adapter.
     *
     * @param context the context
     * @param devices the devices
     */
    public DeviceListAdapter(Context context, CopyOnWriteArrayList<DeviceData> devices) {
        this.context = context;
        this.devices = devices;
        // Created once per adapter as a non-cancelable dialog with the Loading text.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage(context.getResources().getString(R.string
                .Loading));
        progressDialog.setCancelable(false);
    }

    @Override
    public com.renranor.datalock_plus.adapters.DeviceListAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_devices, parent, false);

        return new com.renranor.datalock_plus.adapters.DeviceListAdapter.DeviceViewHolder(view);
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same SwipeLayout id, which the item manager uses to find the layout
        // inside the row.
        return R.id.sl_SwipeLayout;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(final com.renranor.datalock_plus.adapters.DeviceListAdapter.DeviceViewHolder viewHolder, final int position) {
        // The position and device are captured at bind time and reused by the click handlers
        // below.
        final DeviceData device = devices.get(position);
        // Tapping an open row closes it.
        viewHolder.swipeLayout.setClickToClose(true);
        // Added on each bind; only the start-open and hand-release events do anything.
        viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onClose(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {

            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
                // Closes every other open row, so only the row being dragged stays open.
                mItemManger.closeAllExcept(layout);

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                mItemManger.closeAllExcept(layout);

            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }
        });
        // A null or empty name falls back to the unknown_device text; any other name goes through
        // SecurityUtils.displayName first.
        String nameSafe = device.getDeviceName();
        if (nameSafe != null && nameSafe.length() > 0) {
            nameSafe = SecurityUtils.displayName(nameSafe);
            viewHolder.deviceName.setText(nameSafe);
        } else
            viewHolder.deviceName.setText(R.string.unknown_device);
        viewHolder.encryptionText.setText(device.getLastStatus());

        // The encryption and serial texts follow the device's flags here, but a disconnected
        // device hides both again further down.
        if (device.isEncryptionShown())
            viewHolder.encryptionText.setVisibility(View.VISIBLE);
        else
            viewHolder.encryptionText.setVisibility(View.GONE);


        viewHolder.serialNumberText.setText(context.getString(R.string.lbl_SerialNumber, device.getSerialNumber()));
        if (device.isSerialNumberShown())
            viewHolder.serialNumberText.setVisibility(View.VISIBLE);
        else
            viewHolder.serialNumberText.setVisibility(View.GONE);
        viewHolder.deviceAddress.setText(device.getDeviceAddress());
        // The lock state holds a string resource id, with 0 meaning no text; for example, a state
        // of R.string.Status_Disconnected shows that string.
        viewHolder.statusText.setText(device.getLockState() == 0 ? "" : context.getString(device.getLockState()));
        viewHolder.swipeLayout.setSwipeEnabled(true);
        viewHolder.swipeLayout.setLeftSwipeEnabled(false);
        // Reset on every bind so a recycled row keeps no icons from another device.
        viewHolder.inactivityIcon.setVisibility(View.INVISIBLE);
        viewHolder.proximityIcon.setVisibility(View.INVISIBLE);


        // Disconnected rows hide all status icons and detail texts; any other state shows them
        // first, and the device-info checks below then narrow them down.
        if (device.getLockState() == R.string.Status_Disconnected) {
            viewHolder.statusIcon.setVisibility(View.INVISIBLE);
            viewHolder.readOnlyIcon.setVisibility(View.INVISIBLE);
            viewHolder.inactivityIcon.setVisibility(View.INVISIBLE);
            viewHolder.pairedIcon.setVisibility(View.INVISIBLE);
            viewHolder.encryptionText.setVisibility(View.INVISIBLE);
            viewHolder.serialNumberText.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.statusIcon.setVisibility(View.VISIBLE);
            viewHolder.readOnlyIcon.setVisibility(View.VISIBLE);
            viewHolder.inactivityIcon.setVisibility(View.VISIBLE);
            viewHolder.pairedIcon.setVisibility(View.VISIBLE);
        }


        // With device info, each icon follows its own flag; without it, the else branch hides
        // every icon and clears the status image.
        if (device.hasDeviceInfo()) {

            // Proximity auto-lock is a per-device boolean preference whose key ends with the
            // address passed through SecurityUtils.stripColons.
            if (PreferenceStore.getBoolean(context, "BOOL_PROXIMITY_AUTOLOCK_" + SecurityUtils.stripColons(device.getDeviceAddress())))
                viewHolder.proximityIcon.setVisibility(View.VISIBLE);
            else
                viewHolder.proximityIcon.setVisibility(View.INVISIBLE);

            // Read-only comes from the device's DeviceLockManager, not from DeviceData.
            if (DeviceLockManager.getInstance(context, device.getDeviceAddress()).isReadOnly())
                viewHolder.readOnlyIcon.setVisibility(View.VISIBLE);
            else
                viewHolder.readOnlyIcon.setVisibility(View.INVISIBLE);

            // Right swipe is enabled only for paired devices here; the locked branch below turns
            // it off again.
            if (device.isPaired()) {
                viewHolder.pairedIcon.setVisibility(View.VISIBLE);
                viewHolder.swipeLayout.setRightSwipeEnabled(true);
            } else {
                viewHolder.pairedIcon.setVisibility(View.INVISIBLE);
                viewHolder.swipeLayout.setRightSwipeEnabled(false);
            }

            if (device.isAutoLock())
                viewHolder.inactivityIcon.setVisibility(View.VISIBLE);
            else
                viewHolder.inactivityIcon.setVisibility(View.INVISIBLE);


            // The status text from the lock state is replaced here by Blank, Locked or Unlocked,
            // checked in that order, so a blank device never shows Locked.
            viewHolder.statusText.setVisibility(View.VISIBLE);
            if (device.isBlank()) {
                viewHolder.statusIcon.setImageResource(R.drawable.ic_blank);
                viewHolder.pairedIcon.setVisibility(View.INVISIBLE);
                viewHolder.statusText.setText(R.string.Status_Blank);
            } else if (device.isLocked()) {
                viewHolder.statusIcon.setImageResource(R.drawable.ic_locked);
                viewHolder.swipeLayout.setRightSwipeEnabled(false);
                viewHolder.pairedIcon.setVisibility(View.INVISIBLE);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.statusText.setText(R.string.Status_Locked);
            } else {
                viewHolder.statusIcon.setImageResource(R.drawable.ic_unlocked);
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.statusText.setText(R.string.Status_Unlocked);
            }
        } else {
            // Image resource 0 clears the status image, while statusIcon itself may remain visible
            // from the earlier branch.
            viewHolder.statusIcon.setImageResource(0);
            viewHolder.swipeLayout.setRightSwipeEnabled(false);
            viewHolder.pairedIcon.setVisibility(View.INVISIBLE);
            viewHolder.inactivityIcon.setVisibility(View.INVISIBLE);
            viewHolder.readOnlyIcon.setVisibility(View.INVISIBLE);
            viewHolder.proximityIcon.setVisibility(View.INVISIBLE);
        }
        // Closes the swipe first, then passes the bound position and the holder to the subclass.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.swipeLayout.close(true);
                onDeleteDevice(position, viewHolder);
            }
        });
        // A tap on a device that is not ready, not connected or without device info only shows the
        // please-wait toast. Otherwise the device's state picks a screen, and each screen gets the
        // device address as the Mac extra.
        viewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DeviceLockManager lockManager = DeviceLockManager.getInstance(context, device.getDeviceAddress());
                if (!device.isReady())
                    Toast.makeText(context, context.getResources().getString(R.string.Alert_Please_Wait), Toast.LENGTH_SHORT).show();
                else {

                    if (device.isConnected() && device.hasDeviceInfo()) {
                        // A blank device needs a password first; lockManager decides whether one
                        // may be created here, otherwise the provision alert is shown.
                        if (device.isBlank()) {
                            if (lockManager.canCreatePassword()) {

                                Intent intent = new Intent(context, CreatePasswordActivity.class);
                                intent.putExtra("Mac", device.getDeviceAddress());
                                context.startActivity(intent);
                            } else {
                                SecurityUtils.showAlert("", context.getString(R.string
                                        .Drive_Need_Provision), "Ok", false, context);
                            }

                        } else {
                            // For Duo devices, a missing stored key opens password creation with
                            // isForDuo. A stored key without pairing opens the unlock screen with
                            // isUnlock false, and a paired device opens settings.
                            if (device.isDuo()) {

                                Intent intent = null;
                                if (!device.isKeyStored()) {
                                    intent = new Intent(context, CreatePasswordActivity.class);
                                    intent.putExtra("Mac", device.getDeviceAddress());
                                    intent.putExtra("isForDuo", true);
                                } else if (!device.isPaired()) {
                                    intent = new Intent(context, UnlockActivity.class);
                                    intent.putExtra("Mac", device.getDeviceAddress());
                                    intent.putExtra("isUnlock", false);
                                } else {
                                    intent = new Intent(context, SettingsActivity.class);
                                    intent.putExtra("Mac", device.getDeviceAddress());
                                }
                                context.startActivity(intent);
                            } else {
                                if (device.isBlank()) {
                                    if (lockManager.canCreatePassword()) {

                                        Intent intent = new Intent(context, CreatePasswordActivity.class);
                                        intent.putExtra("Mac", device.getDeviceAddress());
                                        context.startActivity(intent);
                                    } else {
                                        SecurityUtils.showAlert("", context.getString(R.string
                                                .Drive_Need_Provision), "Ok", false, context);
                                    }
                                } else if (device.isLocked()) {
                                    if (device.isKeyStored()) {
                                        Intent intent = new Intent(context, UnlockActivity.class);
                                        intent.putExtra("Mac", device.getDeviceAddress());
                                        intent.putExtra("isUnlock", true);
                                        context.startActivity(intent);
                                    } else if (lockManager.canCreatePassword()) {
                                        Intent intent = new Intent(context, CreatePasswordActivity.class);
                                        intent.putExtra("Mac", device.getDeviceAddress());
                                        context.startActivity(intent);
                                    } else {
                                        SecurityUtils.showAlert("", context.getString(R.string
                                                .Drive_Need_Provision), "Ok", false, context);
                                    }
                                }
                            }
                        }
                    } else
                        Toast.makeText(context, context.getResources().getString(R.string.Alert_Please_Wait), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Closes the swipe, then lets the subclass lock the device at the bound position.
        viewHolder.lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.swipeLayout.close(true);
                onLockDevice(position);
            }
        });

        // Registers the row with the item manager, so closeAllExcept and its open-state tracking
        // include this row.
        mItemManger.bind(viewHolder.itemView, position);
    }

    /**
     * On lock device.
     *
     * @param position the position
     */
    protected abstract void onLockDevice(int position);

    /**
     * On delete device.
     *
     * @param position the position
     * @param holder   the view holder
     */
    protected abstract void onDeleteDevice(int position, DeviceViewHolder holder);


    /**
     * The type Device view holder.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        /**
         * The Device name.
         */
        public TextView deviceName;
        /**
         * The Device address.
         */
        public TextView deviceAddress;
        /**
         * The Status text.
         */
        public TextView statusText;
        /**
         * The Connect button.
         */
        public TextView connectButton;
        /**
         * The Encryption.
         */
        public TextView encryptionText;

        /**
         * Shows the serial number formatted through lbl_SerialNumber.
         */
        public TextView serialNumberText;
        /**
         * The Status icon.
         */
        public ImageView statusIcon;
        /**
         * The Paired icon.
         */
        public ImageView pairedIcon;

        /**
         * Visible only when device info is present and the device reports auto-lock.
         */
        public ImageView inactivityIcon;

        /**
         * Visible only when device info is present and the proximity preference for this address
         * is set.
         */
        public ImageView proximityIcon;
        /**
         * The Read only icon.
         */
        public ImageView readOnlyIcon;

        /**
         * The Content layout.
         */
        public LinearLayout contentLayout;
        /**
         * Private, so only this adapter wires up the swipe layout and its two buttons.
         */
        private com.daimajia.swipe.SwipeLayout swipeLayout;
        private FrameLayout lockButton;
        private FrameLayout deleteButton;

        /**
         * Instantiates a new Device view holder.
         *
         * @param itemView the item view
         */
        public DeviceViewHolder(View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.tv_DeviceName);
            deviceAddress = itemView.findViewById(R.id.tv_DeviceAddress);
            statusText = itemView.findViewById(R.id.tv_Status);
            encryptionText = itemView.findViewById(R.id.tv_Encryption);
            statusIcon = itemView.findViewById(R.id.iv_Status);
            pairedIcon = itemView.findViewById(R.id.iv_Paired);
            serialNumberText = itemView.findViewById(R.id.tv_new_serial_no);
            inactivityIcon = itemView.findViewById(R.id.iv_Inactivity);
            proximityIcon = itemView.findViewById(R.id.iv_Proximity);
            readOnlyIcon = itemView.findViewById(R.id.iv_ReadOnly);
            contentLayout = itemView.findViewById(R.id.ll_cv);
            swipeLayout = itemView.findViewById(R.id.sl_SwipeLayout);
            // LayDown keeps the bottom layer still while the top slides away, and bottom_wrapper
            // is registered as the layer revealed from the left edge.
            swipeLayout.setShowMode(com.daimajia.swipe.SwipeLayout.ShowMode.LayDown);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.bottom_wrapper));
            lockButton = itemView.findViewById(R.id.fl_LockDevice);
            deleteButton = itemView.findViewById(R.id.fl_DeleteDevice);
            connectButton = itemView.findViewById(R.id.btn_connect);
        }
    }
}
