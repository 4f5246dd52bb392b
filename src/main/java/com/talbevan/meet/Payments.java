/*
 * Lets the user buy a paid service of one PromoType, taken from the intent extra "type" and
 * defaulting to VIEW_GUESTS. onCreate lists the app's prices filtered to that type, under a header
 * that explains the service. Tapping a price row either leaves the screen through openMoneyIfShort
 * or opens a confirmation dialog. Confirming sends the order request. When the order reply
 * arrives, applyPurchase updates the point balance and sets the flags for that type, and the
 * screen closes. selectedItem carries the tapped row from the row click to the dialog click.
 */
package com.talbevan.meet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.PaidService;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.response.BalanceResponse;
import com.talbevan.net.ApiRequestTask;

import java.util.List;

public class Payments extends MeetActivity implements DialogInterface.OnClickListener, View.OnClickListener {
   private ListView listView;
   /**
    * Chooses the listed rows, header text, dialog icon and title, and the flags set after a
    * purchase.
    */
   private PromoType serviceType;
   private PaidService selectedItem;
   /**
    * Only the reply to this task is read as a BalanceResponse.
    */
   private ApiRequestTask purchaseRequest;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payments);

        TextView title = (TextView) findViewById(R.id.title);

        final Intent intent = getIntent();
        serviceType = PromoType.fromId(intent.getIntExtra("type", PromoType.VIEW_GUESTS.getId()));

        MeetApp app = MeetApp.getInstance();
        List<PaidService> paymentItems = app.getPrices();
        PaymentAdapter itemsAdapter = new PaymentAdapter(this, getLayoutInflater());
        itemsAdapter.filterByType(paymentItems, serviceType);

        title.setText(serviceType.getTitleRes());

        View header = getLayoutInflater().inflate(R.layout.payment_header, listView, false);
        TextView text = (TextView) header.findViewById(R.id.text);
        // For LOOK_AT_ME the header is built from the "LookAtMeDecrement" price entry, using its
        // point cost, duration and unit. If no entry matches, the defaults give 1 point per 1
        // minute.
        if (serviceType == PromoType.LOOK_AT_ME) {
           String timeUnit = "minute";
           int cost = 1;
           int interval = 1;
           for (PaidService item : paymentItems) {
              if ("LookAtMeDecrement".equalsIgnoreCase(item.getServiceName())) {
                 cost = item.getCostInPoints();
                 timeUnit = item.getDurationUnits();
                 interval = item.getDuration();
                 break;
              }
           }

           // formatUnit gets the unit and the interval together. The result then fills
           // look_at_me_text along with the cost and the app's session count.
           timeUnit = app.formatUnit(timeUnit, interval);
           text.setText(getResources().getString(R.string.look_at_me_text, cost, timeUnit, app.getSessionCount()));
        } else {
           text.setText(serviceType.getTextRes());
        }

        listView = (ListView) findViewById(R.id.list);
        listView.addHeaderView(header);
        listView.setAdapter(itemsAdapter);
    }

   @Override
   public final void onResponseReceived(ApiRequestTask task, ApiResponse response) {
      // A successful order is applied and the screen closes; any other reply goes to the base
      // handler.
      if (task == purchaseRequest) {
         applyPurchase((BalanceResponse) response);
         finish();
      } else {
         super.onResponseReceived(task, response);
      }
   }

   @Override
   protected final void onResponseBypassed(ApiRequestTask task, ApiResponse response) {
      // A bypassed order reply is applied only when it carries no error, and the screen stays
      // open.
      if (task == purchaseRequest) {
         if (!response.isError()) {
            applyPurchase((BalanceResponse) response);
         }
      }
   }

   private void applyPurchase(BalanceResponse response) {
      MeetApp app = MeetApp.getInstance();
      app.updatePoints(response);
      UserProfile user = app.getCurrentUser();
      // VIEW_GUESTS and VIEW_FAV_ME each set their flag on the current user and mark notifications
      // changed, so Notifications rebuilds its list on its next resume. LOOK_AT_ME only marks its
      // own changed flag.
      if (serviceType == PromoType.VIEW_GUESTS) {
         user.setViewGuests(true);
         app.setNotificationsChanged(true);
      } else if (serviceType == PromoType.VIEW_FAV_ME) {
         user.setViewWhoFavMe(true);
         app.setNotificationsChanged(true);
      } else if (serviceType == PromoType.LOOK_AT_ME) {
         app.setLookAtMeChanged(true);
      }
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // Runs from the dialog's Yes button; No has no listener. selectedItem was set by the row tap
      // that opened the dialog.
      purchaseRequest = new ApiRequestTask(this, new BalanceResponse());
      purchaseRequest.addLongParam("id", selectedItem.getId());
      purchaseRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/money/order");
   }

   @Override
   public void onClick(View view) {
      // Each price row carries its PaidService in the view tag.
      selectedItem = (PaidService) view.getTag();

      // The confirmation dialog appears only when openMoneyIfShort returns false for this cost.
      if (!AppNavigator.openMoneyIfShort(this, selectedItem.getCostInPoints())) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setIcon(serviceType.getIconRes());
         if (serviceType == PromoType.LOOK_AT_ME) {
            builder.setTitle(getResources().getString(R.string.buy_service_feature_me));
         } else {
            builder.setTitle(getResources().getString(R.string.buy_service));
         }
         // The dialog repeats the row's own text, so each row view has to be a TextView.
         builder.setMessage(((TextView) view).getText());
         builder.setPositiveButton(android.R.string.yes, this);
         builder.setNegativeButton(android.R.string.no, null);
         builder.show();
      }
   }
}
