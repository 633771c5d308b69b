/*
 * Shows known Bluetooth LE devices as list rows, each with a status light, a name, a lock toggle
 * and a delete or disconnect button, and sends the user's taps to BLEDeviceService or
 * LRFStateManager. getView builds or reuses a row, fills it from the BLEDevice at that position,
 * wires its click handlers, then calls setSelected to choose which widgets show for the current
 * selection and device status. Selection is one row index held in selectedPos; setSelectedItem
 * changes it and redraws every row through notifyDataSetChanged. The adapter passes itself as the
 * LRFCallback for renames, but its three callback methods have empty bodies.
 */
package com.calsalor.lrf.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsalor.lrf.R;
import com.calsalor.lrf.ble.BLEDevice;
import com.calsalor.lrf.ble.BLEDeviceService;
import com.calsalor.lrf.ble.LRFOperation;
import com.calsalor.lrf.entities.LRFTunnelData;
import com.calsalor.lrf.utility.Constants;
import com.calsalor.lrf.utility.Fonts;
import com.calsalor.lrf.utility.LRFStateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BLEDeviceListAdapter extends BaseAdapter implements LRFOperation.LRFCallback {

    /**
     * Marks that no row is selected; -1 can never be a valid list position.
     */
    public static final int NOT_SELECTED = -1;
    Context mContext;
    /**
     * Holds whatever list the constructor or setDeviceList was given, not a copy, so changes the
     * caller makes to that list show up here.
     */
    List<BLEDevice> mDevices = new ArrayList<>();
    // BLE device service
    BLEDeviceService mService;

    /**
     * A list position, not a device, so if setDeviceList reorders or replaces the list, the
     * selection stays on the same index even if a different device now sits there.
     */
    private int selectedPos = NOT_SELECTED;

    public BLEDeviceListAdapter(Context context, List<BLEDevice> devices, BLEDeviceService service) {
        mContext = context;
        mDevices = devices;
        mService = service;
    }

    /**
     * Populates the BLEDeviceList as adapter data
     *
     * @param devices BLEDevice list
     */
    public void setDeviceList(List<BLEDevice> devices) {
        // Sorts the caller's list in place by BLEDevice's natural ordering before keeping it; the
        // constructor keeps its list in whatever order it arrives.
        Collections.sort(devices);
        this.mDevices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    /**
     * Tapping the selected row again clears the selection; for example, with selectedPos 3,
     * passing 3 gives NOT_SELECTED and passing 5 gives 5, and passing NOT_SELECTED always leaves
     * nothing selected.
     */
    public void setSelectedItem(int position) {
        if (selectedPos == position) {
            selectedPos = NOT_SELECTED;
        } else {
            selectedPos = position;
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final BLEDevice devInfo = mDevices.get(position);

        ViewHolder vh;

        // Inflates a new row when there is no view to reuse or the reused view carries no
        // ViewHolder tag; otherwise the widget lookups and typefaces from the first inflation are
        // reused.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.ble_device_info_list_item, parent, false);
            vh = new ViewHolder();
            vh.ParentView = (LinearLayout) convertView.findViewById(R.id.loDeviceItem);
            vh.AcceptButton = (ImageButton) convertView.findViewById(R.id.ibAccept);
            vh.LockButton = (ImageButton) convertView.findViewById(R.id.ibLock);
            vh.StatusIcon = (ImageView) convertView.findViewById(R.id.ivStatusIcon);
            vh.NameLabel = (TextView) convertView.findViewById(R.id.tvDeviceName);
            vh.NameText = (EditText) convertView.findViewById(R.id.etDeviceName);
            vh.NameLabel.setTypeface(Fonts.ANTONIO_REGULAR);
            vh.NameText.setTypeface(Fonts.ANTONIO_REGULAR);
            vh.DeleteButton = (ImageButton) convertView.findViewById(R.id.ibDelete);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // The lock icon reflects the accept-links-only state at bind time; the click handler below
        // reads that state again when tapped and asks the service for the opposite.
        if (devInfo.AcceptLinksOnlyModeEnabled()) {
            vh.LockButton.setImageResource(R.drawable.lock);
        } else {
            vh.LockButton.setImageResource(R.drawable.unlock);
        }

        // Handlers are set again on every bind, so a reused row always acts on the device it is
        // showing now, not the one it was first inflated for.
        vh.LockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LRFStateManager.getInstance().disableHeartBeat();
                if (devInfo.AcceptLinksOnlyModeEnabled()) {
                    mService.disableAcceptLinksOnlyMode(devInfo.Address);
                } else {
                    mService.enableAcceptLinksOnlyMode(devInfo.Address);
                }
            }
        });
        // These defaults hide the editor and accept button; setSelected below replaces them for
        // each status it handles, so a status with no case there keeps them.
        vh.AcceptButton.setVisibility(View.GONE);
        vh.NameText.setVisibility(View.INVISIBLE);

        if (devInfo.Name != null) {
            vh.NameText.setText(devInfo.Name);
            vh.NameLabel.setText(devInfo.Name);
        } else {
            // A recycled row must not keep the name of the device it showed before.
            vh.NameText.setText("");
            vh.NameLabel.setText("");
        }

        // Colour by status: green for connected, yellow for in range but never connected, blue for
        // previously connected in range or connecting, red for out of range and any other status.
        // The lock is hidden only in the red cases, and INVISIBLE keeps its space in the row.
        switch (devInfo.DeviceStatus) {
            case Connected:
                vh.LockButton.setVisibility(View.VISIBLE);
                vh.StatusIcon.setImageResource(R.drawable.indicator_light_green_large);
                break;
            case NeverConnectedInRange:
                vh.LockButton.setVisibility(View.VISIBLE);
                vh.StatusIcon.setImageResource(R.drawable.indicator_light_yellow_large);
                break;
            case PreviouslyConnectedInRange:
            case Connecting:
                vh.LockButton.setVisibility(View.VISIBLE);
                vh.StatusIcon.setImageResource(R.drawable.indicator_light_blue_large);
                break;
            case PreviouslyConnectedOutOfRange:
                vh.LockButton.setVisibility(View.INVISIBLE);
                vh.StatusIcon.setImageResource(R.drawable.indicator_light_red_large);
                break;
            default:
                vh.LockButton.setVisibility(View.INVISIBLE);
                vh.StatusIcon.setImageResource(R.drawable.indicator_light_red_large);
        }

        // Final copy so the anonymous click handlers can reach this row's name field.
        final ViewHolder viewHolder = vh;
        vh.DeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard first, in case the name field was being edited, before
                // any dialog opens.
                if (imm.isAcceptingText()) {
                    imm.hideSoftInputFromWindow(viewHolder.NameText.getWindowToken(), 0);
                }
                // The same button means disconnect for a connected device and forget for any other
                // status; both paths turn off the heartbeat before showing their dialog.
                if (devInfo.DeviceStatus == Constants.BLEDeviceStatus.Connected) {
                    LRFStateManager.getInstance().disableHeartBeat();
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
                    dlgBuilder.setTitle("Disconnect");
                    dlgBuilder.setMessage("Disconnect from device named " + devInfo.Name + "?");
                    dlgBuilder.setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Disconnect
                            mService.disconnectFromDevice(false, true);
                            dialog.dismiss();
                        }
                    });
                    dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlgBuilder.show();
                } else {
                    LRFStateManager.getInstance().disableHeartBeat();
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
                    dlgBuilder.setTitle("Delete");
                    dlgBuilder.setMessage("Do you wish to remove the device named " + devInfo.Name + "?");
                    dlgBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mService.forgetDevice(devInfo);
                            dialog.dismiss();
                        }
                    });
                    dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlgBuilder.show();
                }
                // AlertDialog.show does not block, so this clears the selection as soon as the
                // dialog opens, before the user picks Disconnect, Delete or Cancel.
                setSelectedItem(NOT_SELECTED);
            }
        });

        vh.AcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LRFStateManager.getInstance().disableHeartBeat();
                // Sends the edited text as the new name, with this adapter as the callback; the
                // callback bodies here are empty, so success, failure or timeout changes nothing
                // in this list.
                LRFStateManager.getInstance().updateDeviceName(viewHolder.NameText.getText().toString(), BLEDeviceListAdapter.this);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isAcceptingText()) {
                    imm.hideSoftInputFromWindow(viewHolder.NameText.getWindowToken(), 0);
                }
                setSelectedItem(NOT_SELECTED);
            }
        });

        // Runs last so its visibility choices win over the defaults set earlier in this method.
        setSelected(devInfo, vh, position);

        return convertView;
    }

    /**
     * Sets row widgets by selection and status. Only a selected, connected device gets the
     * editable name, the accept button and the X delete icon. Previously connected devices show
     * the trashcan whether selected or not. Never-connected and connecting devices show neither
     * button.
     */
    void setSelected(BLEDevice device, ViewHolder vh, int position) {
        // Only the selected row lets its children take focus, so its name field can be edited;
        // other rows block descendant focus.
        if (position == selectedPos) {
            vh.ParentView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            // This switch has no default, so a status without a case leaves the widgets as getView
            // left them.
            switch (device.DeviceStatus) {
                case Connected:
                    vh.DeleteButton.setVisibility(View.VISIBLE);
                    vh.DeleteButton.setEnabled(true);
                    vh.DeleteButton.setImageResource(R.drawable.icon_x);

                    vh.AcceptButton.setVisibility(View.VISIBLE);
                    vh.AcceptButton.setEnabled(true);

                    vh.NameLabel.setVisibility(View.GONE);
                    vh.NameText.setVisibility(View.VISIBLE);
                    vh.NameText.setEnabled(true);
                    break;

                case Connecting:
                case NeverConnectedInRange:
                    vh.DeleteButton.setVisibility(View.GONE);
                    vh.AcceptButton.setVisibility(View.GONE);

                    vh.NameLabel.setVisibility(View.VISIBLE);
                    vh.NameText.setVisibility(View.GONE);
                    vh.NameText.setEnabled(false);
                    break;

                // Previously connected rows get the same setup whether or not they are selected.
                case PreviouslyConnectedInRange:
                    vh.DeleteButton.setVisibility(View.VISIBLE);
                    vh.DeleteButton.setEnabled(true);
                    vh.DeleteButton.setImageResource(R.drawable.trashcan_enabled);

                    vh.AcceptButton.setVisibility(View.GONE);

                    vh.NameLabel.setVisibility(View.VISIBLE);
                    vh.NameText.setVisibility(View.GONE);
                    vh.NameText.setEnabled(false);
                    break;

                case PreviouslyConnectedOutOfRange:
                    vh.DeleteButton.setVisibility(View.VISIBLE);
                    vh.DeleteButton.setEnabled(true);
                    vh.DeleteButton.setImageResource(R.drawable.trashcan_enabled);

                    vh.AcceptButton.setVisibility(View.GONE);

                    vh.NameLabel.setVisibility(View.VISIBLE);
                    vh.NameText.setVisibility(View.GONE);
                    vh.NameText.setEnabled(false);
                    break;
            }
        } else {
            // Blocking descendant focus keeps the buttons and text field of unselected rows from
            // taking focus away from the row itself.
            vh.ParentView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            switch (device.DeviceStatus) {
                // An unselected connected row shows only its name label; the X and accept buttons
                // appear once it is selected.
                case Connected:
                    vh.DeleteButton.setVisibility(View.GONE);
                    vh.AcceptButton.setVisibility(View.GONE);

                    vh.NameLabel.setVisibility(View.VISIBLE);
                    vh.NameText.setVisibility(View.GONE);
                    vh.NameText.setEnabled(false);
                    break;

                case Connecting:
                case NeverConnectedInRange:
                    vh.DeleteButton.setVisibility(View.GONE);
                    vh.AcceptButton.setVisibility(View.GONE);

                    vh.NameLabel.setVisibility(View.VISIBLE);
                    vh.NameText.setVisibility(View.GONE);
                    vh.NameText.setEnabled(false);
                    break;

                case PreviouslyConnectedInRange:
                    vh.DeleteButton.setVisibility(View.VISIBLE);
                    vh.DeleteButton.setEnabled(true);
                    vh.DeleteButton.setImageResource(R.drawable.trashcan_enabled);

                    vh.AcceptButton.setVisibility(View.GONE);

                    vh.NameLabel.setVisibility(View.VISIBLE);
                    vh.NameText.setVisibility(View.GONE);
                    vh.NameText.setEnabled(false);
                    break;

                case PreviouslyConnectedOutOfRange:
                    vh.DeleteButton.setVisibility(View.VISIBLE);
                    vh.DeleteButton.setEnabled(true);
                    vh.DeleteButton.setImageResource(R.drawable.trashcan_enabled);

                    vh.AcceptButton.setVisibility(View.GONE);

                    vh.NameLabel.setVisibility(View.VISIBLE);
                    vh.NameText.setVisibility(View.GONE);
                    vh.NameText.setEnabled(false);
                    break;
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so after setDeviceList re-sorts or replaces the list, the same ID can
        // name a different device.
        return position;
    }

    @Override
    public void operationDidComplete(Object result, Constants.TunnelDataType type, boolean expectOk) {
    }

    @Override
    public void operationDidFail(LRFTunnelData result) {
    }

    @Override
    public void operationDidTimeout() {

    }

    /**
     * Caches a row's widgets once at inflation and is stored as the row's tag for reuse.
     */
    private static class ViewHolder {
        LinearLayout ParentView;
        ImageView StatusIcon;
        TextView NameLabel;
        ImageButton DeleteButton;
        ImageButton AcceptButton;
        ImageButton LockButton;
        EditText NameText;
    }
}
