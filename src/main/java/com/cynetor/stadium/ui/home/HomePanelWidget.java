/*
 * Maps a template id from content data to a home panel piece, in two forms. create() returns a
 * list data item, either NextEventItem or a HomeChecklistWidget item built around its matching
 * ItemViewData, for adapters that build views later. createWidget() builds the widget at once,
 * then calls setData and update. Both methods accept the same eight ids and pass the same 320x568
 * base size. HomePanelWidget itself adds nothing to Widget beyond being the common base for these
 * panels.
 */
package com.cynetor.stadium.ui.home;

import android.content.Context;

import com.cynetor.stadium.ui.home.checklist.CheckListLoyaltyWidget;
import com.cynetor.stadium.ui.home.checklist.CheckListTicketsWidget;
import com.cynetor.stadium.ui.home.checklist.ChecklistBluetoothWidget;
import com.cynetor.stadium.ui.home.checklist.ChecklistCreditCardWidget;
import com.cynetor.stadium.ui.home.checklist.ChecklistLocationWidget;
import com.cynetor.stadium.ui.home.checklist.ChecklistParkingWidget;
import com.cynetor.stadium.ui.home.checklist.ChecklistTrackMeWidget;
import com.cynetor.stadium.ui.home.checklist.ChecklistUserProfileWidget;
import com.cynetor.vncore.ui.controls.widgets.Widget;
import com.cynetor.vncore.ui.core.ListViewAdapter;

import org.json.JSONObject;

public class HomePanelWidget extends Widget {
    public HomePanelWidget(Context context) {
        super(context);
    }

    /**
     * Ids are compared with exact, case-sensitive equals. Each branch returns at once, so only the
     * first match counts.
     */
    public static ListViewAdapter.BaseDataType create(JSONObject data, String templateId, Widget.ActionListener listener) {
        if (templateId != null) {

            if (templateId.equals("home_nextevent")) {
                return new HomeNextEventWidget.NextEventItem(data, listener);
            }
            else if (templateId.equals("home_checklist_tickets")) {
                // Each checklist branch first builds that checklist's ItemViewData with a
                // HomeChecklistWidget factory and wraps it with the raw data and listener.
                HomeChecklistWidget.ItemViewData itemViewData = HomeChecklistWidget.createTicketItemViewData();
                return new HomeChecklistWidget.TicketsChecklistItem(itemViewData, data, 320.f, 568.f, listener);
            }
            else if (templateId.equals("home_checklist_parking")) {
                HomeChecklistWidget.ItemViewData itemViewData = HomeChecklistWidget.createParkingItemViewData();
                return new HomeChecklistWidget.ParkingChecklistItem(itemViewData, data, 320.f, 568.f, listener);
            }
            else if (templateId.equals("home_checklist_creditcard")) {
                HomeChecklistWidget.ItemViewData itemViewData = HomeChecklistWidget.createCreditCardItemViewData();
                return new HomeChecklistWidget.CreditCardChecklistItem(itemViewData, data, 320.f, 568.f, listener);
            }
            else if (templateId.equals("home_checklist_myinfo")) {
                HomeChecklistWidget.ItemViewData itemViewData = HomeChecklistWidget.createMyInfoItemViewData();
                return new HomeChecklistWidget.MyInfoChecklistItem(itemViewData, data, 320.f, 568.f, listener);
            }
            else if (templateId.equals("home_checklist_faithful49")) {
                HomeChecklistWidget.ItemViewData itemViewData = HomeChecklistWidget.createLoyaltyItemViewData();
                return new HomeChecklistWidget.FaithfulChecklistItem(itemViewData, data, 320.f, 568.f, listener);
            }


            else if (templateId.equals("home_checklist_track_me")) {
                HomeChecklistWidget.ItemViewData itemViewData = HomeChecklistWidget.createTrackMeViewData();
                return new HomeChecklistWidget.TrackMeChecklistItem(itemViewData, data, 320.f, 568.f, listener);
            }
            else if (templateId.equals("home_checklist_bluetooth")) {
                HomeChecklistWidget.ItemViewData itemViewData = HomeChecklistWidget.createBluetoothItemViewData();
                return new HomeChecklistWidget.BluetoothChecklistItem(itemViewData, data, 320.f, 568.f, listener);
            }
            else if (templateId.equals("home_checklist_location_services")) {
                HomeChecklistWidget.ItemViewData itemViewData = HomeChecklistWidget.createLocationServicesItemViewData();
                return new HomeChecklistWidget.LocationServicesChecklistItem(itemViewData, data, 320.f, 568.f, listener);
            }
        }

        // A null or unrecognized id gives null, which callers must check before use.
        return null;
    }



    /**
     * Same id set as create(), but it returns a ready widget. It has no next-event special case
     * beyond constructing HomeNextEventWidget.
     */
    public static Widget createWidget(Context context, String envUrl, JSONObject data, String templateId, Widget.ActionListener listener) {
        Widget widget = null;

        if (templateId != null) {

            if (templateId.equals("home_nextevent")) {
                widget = new HomeNextEventWidget(context);
                // setData must come before update() so that update() sees the content data, base
                // size and listener.
                widget.setData(data, envUrl, 320.f, 568.f, listener);
                widget.update();
            }
            else if (templateId.equals("home_checklist_tickets")) {
                widget = new CheckListTicketsWidget(context);
                widget.setData(data, envUrl, 320.f, 568.f, listener);
                widget.update();
            }
            else if (templateId.equals("home_checklist_parking")) {
                widget = new ChecklistParkingWidget(context);
                widget.setData(data, envUrl, 320.f, 568.f, listener);
                widget.update();
            }
            else if (templateId.equals("home_checklist_creditcard")) {
                widget = new ChecklistCreditCardWidget(context);
                widget.setData(data, envUrl, 320.f, 568.f, listener);
                widget.update();
            }
            else if (templateId.equals("home_checklist_myinfo")) {
                widget = new ChecklistUserProfileWidget(context);
                widget.setData(data, envUrl, 320.f, 568.f, listener);
                widget.update();
            }
            else if (templateId.equals("home_checklist_faithful49")) {
                widget = new CheckListLoyaltyWidget(context);
                widget.setData(data, envUrl, 320.f, 568.f, listener);
                widget.update();
            }
            else if (templateId.equals("home_checklist_track_me")) {
                widget = new ChecklistTrackMeWidget(context);
                widget.setData(data, envUrl, 320.f, 568.f, listener);
                widget.update();
            }
            else if (templateId.equals("home_checklist_bluetooth")) {
                widget = new ChecklistBluetoothWidget(context);
                widget.setData(data, envUrl, 320.f, 568.f, listener);
                widget.update();
            }
            else if (templateId.equals("home_checklist_location_services")) {
                widget = new ChecklistLocationWidget(context);
                widget.setData(data, envUrl, 320.f, 568.f, listener);
                widget.update();
            }
        }

        // Null when templateId is null or matches none of the ids.
        return widget;
    }

}
