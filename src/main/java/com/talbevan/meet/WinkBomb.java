/*
 * Lets the user order a batch of winks. onCreate looks up the per-wink price in points, the send
 * button reads the chosen count from the spinner and asks for confirmation with the total cost,
 * and the confirmed dialog sends the order unless openMoneyIfShort returns true. The points
 * balance is updated from the order reply whether it is delivered normally or bypassed.
 */
package com.talbevan.meet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.PaidService;
import com.talbevan.meet.response.WinkBombResponse;
import com.talbevan.net.ApiRequestTask;

import java.util.List;

public class WinkBomb extends MeetActivity implements DialogInterface.OnClickListener, View.OnClickListener
{
	private int count;
	private int unitPrice;

	private Spinner countSpinner;
	private TextView priceText;
	private Button sendButton;

	private ApiRequestTask orderRequest;

	@Override
	protected final void onResponseReceived(final ApiRequestTask task, final ApiResponse response)
	{
		if (task == orderRequest)
		{
			WinkBombResponse bombResponse = (WinkBombResponse) response;
			MeetApp.getInstance().updatePoints(bombResponse);

			int quantity = bombResponse.getCount();
			String msg = getResources().getString(R.string.result_wink_bomb, quantity);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		else
		{
			super.onResponseReceived(task, response);
		}
	}

	@Override
	protected final void onResponseBypassed(final ApiRequestTask task, final ApiResponse response)
	{
		// Points are still updated when the reply bypasses normal delivery, as long as it is not
		// an error, but no toast is shown in that case.
		if ((task == orderRequest) && (!response.isError()))
		{
			WinkBombResponse bombResponse = (WinkBombResponse) response;
			MeetApp.getInstance().updatePoints(bombResponse);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// count was set by the send-button click and unitPrice by onCreate; for example, 5 winks
		// at 3 points give a sum of 15 to check.
		int priceSum = count * unitPrice;
		// The order goes out only when openMoneyIfShort returns false. The request carries only
		// the count, and the price is not sent.
		if (!AppNavigator.openMoneyIfShort(this, priceSum))
		{
			orderRequest = new ApiRequestTask(this, new WinkBombResponse());
			orderRequest.addIntParam("count", count);
			orderRequest.getJson(MeetApp.getTransport(), "https://s0.service.example/app/rest/money/orderWinkBomb");
		}
	}

	@Override
	public void onClick(View v)
	{
		// The spinner entries must be numeric text; otherwise Integer.valueOf throws
		// NumberFormatException.
		count = Integer.valueOf(countSpinner.getSelectedItem().toString());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.wink_bomb_icon);
		builder.setTitle(R.string.wink_bomb);

		int sumAmount = count * unitPrice;
		String msg = getResources().getString(R.string.confirm_wink_bomb, count, sumAmount);
		builder.setMessage(msg);

		builder.setPositiveButton(android.R.string.yes, this);
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wink_bomb);

		List<PaidService> prices = MeetApp.getInstance().getPrices();
		String bombServiceName = PromoType.WINK_BOMB.getName();

		// If the price list has no wink-bomb entry, each wink costs 1 point. Names match ignoring
		// case, and the first match wins.
		int bombPrice = 1; // default value
		for (PaidService price : prices)
		{
			String name = price.getServiceName();
			if (bombServiceName.equalsIgnoreCase(name))
			{
				bombPrice = price.getCostInPoints();
				break;
			}
		}

		unitPrice = bombPrice;

		countSpinner = (Spinner) findViewById(R.id.wink_bomb);
		priceText = (TextView) findViewById(R.id.wink_price);

		String msg = getResources().getString(R.string.wink_cost, unitPrice);
		priceText.setText(msg);

		sendButton = (Button) findViewAndSetClickListener(R.id.send_btn, this);
	}
}
