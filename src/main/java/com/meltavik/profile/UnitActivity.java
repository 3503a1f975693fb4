/*
 * Settings screen for three pairs of units: distance in kilometers or miles, weight in kg or
 * pounds, and temperature in Celsius or Fahrenheit. init reads the stored choices through
 * getSPString and getSPInt and calls the matching selected method for each pair. A click on a row
 * runs the same methods through OnClick. Each selected method colours the chosen row's text blue
 * and the other black, shows one check mark and hides the other, then writes the choice back. The
 * distance methods also send a profile broadcast.
 */
package com.meltavik.profile;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.meltavik.R;
import com.meltavik.base.BaseActivity;
import com.meltavik.model.UserModel;

public class UnitActivity extends BaseActivity {

    private UserModel user = UserModel.user();

    /**
     * The text and check views are looked up by id inside each row every time a selected method
     * runs; they are not cached.
     */
    @BindView(R.id.rl_unit_c)
    RelativeLayout unitC;

    @BindView(R.id.rl_unit_f)
    RelativeLayout unitF;

    @BindView(R.id.rl_unit_kg)
    RelativeLayout unitKG;

    @BindView(R.id.rl_unit_pb)
    RelativeLayout unitPB;

    @BindView(R.id.rl_unit_km)
    RelativeLayout unitKM;

    @BindView(R.id.rl_unit_ml)
    RelativeLayout unitML;

    /**
     * iv_left closes the screen; each row selects its own unit, and any other id does nothing.
     */
    @OnClick({R.id.iv_left, R.id.rl_unit_c, R.id.rl_unit_f, R.id.rl_unit_km, R.id.rl_unit_ml, R.id.rl_unit_kg, R.id.rl_unit_pb})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.rl_unit_c:
                selectedC();
                break;
            case R.id.rl_unit_f:
                selectedF();
                break;
            case R.id.rl_unit_km:
                selectedKM();
                break;
            case R.id.rl_unit_ml:
                selectedML();
                break;
            case R.id.rl_unit_kg:
                selectedKG();
                break;
            case R.id.rl_unit_pb:
                selectedPB();
                break;
        }
    }

    @Override
    protected int getResourceId() {
        return R.layout.activity_unit;
    }

    @Override
    protected void init() {
        setTitleText(R.string.unit_setting);
        // A missing value falls back to "kilometers"; any other stored string, "miles" included,
        // selects miles. Opening the screen therefore rewrites the value and sends the distance
        // broadcast each time.
        if (getSPString("unit", "kilometers").equals("kilometers")) {
            selectedKM();
        } else {
            selectedML();
        }

        // Only "kg" counts as kilograms, with "kg" as the default; selectedPB stores "pounds",
        // which init reads back as pounds.
        if (getSPString("unit_weight", "kg").equals("kg")) {
            selectedKG();
        } else {
            selectedPB();
        }

        // weather_unit is an int: 0 or absent means Celsius, anything else Fahrenheit, and
        // selectedF stores 1.
        if (getSPInt("weather_unit", 0) == 0) {
            selectedC();
        } else {
            selectedF();
        }


    }

    private void selectedC() {
        TextView cText = unitC.findViewById(R.id.tv_temp_c);
        TextView fText = unitF.findViewById(R.id.tv_temp_f);

        View cCheck = unitC.findViewById(R.id.v_temp_c_check);
        View fCheck = unitF.findViewById(R.id.v_temp_f_check);

        cText.setTextColor(getResources().getColor(R.color.text_blue));
        fText.setTextColor(getResources().getColor(R.color.black));

        cCheck.setVisibility(View.VISIBLE);
        fCheck.setVisibility(View.GONE);
        // 0 is the value init reads back as Celsius.
        putSP("weather_unit", 0);
    }

    private void selectedF() {
        TextView cText = unitC.findViewById(R.id.tv_temp_c);
        TextView fText = unitF.findViewById(R.id.tv_temp_f);

        View cCheck = unitC.findViewById(R.id.v_temp_c_check);
        View fCheck = unitF.findViewById(R.id.v_temp_f_check);

        fText.setTextColor(getResources().getColor(R.color.text_blue));
        cText.setTextColor(getResources().getColor(R.color.black));

        fCheck.setVisibility(View.VISIBLE);
        cCheck.setVisibility(View.GONE);
        putSP("weather_unit", 1);
    }

    /**
     * The two distance methods mirror each other, so exactly one distance row is marked after
     * either call.
     */
    private void selectedKM() {
        TextView kmText = unitKM.findViewById(R.id.tv_distance_km);
        TextView mlText = unitML.findViewById(R.id.tv_distance_ml);

        View kmCheck = unitKM.findViewById(R.id.v_distance_km_check);
        View mlCheck = unitML.findViewById(R.id.v_distance_ml_check);

        kmText.setTextColor(getResources().getColor(R.color.text_blue));
        mlText.setTextColor(getResources().getColor(R.color.black));

        kmCheck.setVisibility(View.VISIBLE);
        mlCheck.setVisibility(View.GONE);
        putSP("unit", "kilometers");
        // The broadcast goes out after the new unit is stored. Only the distance pair broadcasts;
        // weight and temperature choices are only stored.
        sendBroadcast(new Intent("com.gj.meltavik.ACTION_SET_PROFILE"));
    }

    private void selectedML() {
        TextView kmText = unitKM.findViewById(R.id.tv_distance_km);
        TextView mlText = unitML.findViewById(R.id.tv_distance_ml);

        View kmCheck = unitKM.findViewById(R.id.v_distance_km_check);
        View mlCheck = unitML.findViewById(R.id.v_distance_ml_check);

        mlText.setTextColor(getResources().getColor(R.color.text_blue));
        kmText.setTextColor(getResources().getColor(R.color.black));

        mlCheck.setVisibility(View.VISIBLE);
        kmCheck.setVisibility(View.GONE);
        // "miles" passes init's check because it is not "kilometers".
        putSP("unit", "miles");
        sendBroadcast(new Intent("com.gj.meltavik.ACTION_SET_PROFILE"));
    }

    /**
     * The weight pair mirrors the distance pair but stores its choice under "unit_weight" and
     * sends no broadcast.
     */
    private void selectedPB() {
        TextView kgText = unitKG.findViewById(R.id.tv_weight_kg);
        TextView pbText = unitPB.findViewById(R.id.tv_weight_pb);

        View kgCheck = unitKG.findViewById(R.id.v_weight_kg_check);
        View pbCheck = unitPB.findViewById(R.id.v_weight_pb_check);

        pbText.setTextColor(getResources().getColor(R.color.text_blue));
        kgText.setTextColor(getResources().getColor(R.color.black));

        pbCheck.setVisibility(View.VISIBLE);
        kgCheck.setVisibility(View.GONE);
        putSP("unit_weight", "pounds");
    }

    private void selectedKG() {
        TextView kgText = unitKG.findViewById(R.id.tv_weight_kg);
        TextView pbText = unitPB.findViewById(R.id.tv_weight_pb);

        View kgCheck = unitKG.findViewById(R.id.v_weight_kg_check);
        View pbCheck = unitPB.findViewById(R.id.v_weight_pb_check);

        kgText.setTextColor(getResources().getColor(R.color.text_blue));
        pbText.setTextColor(getResources().getColor(R.color.black));

        kgCheck.setVisibility(View.VISIBLE);
        pbCheck.setVisibility(View.GONE);
        putSP("unit_weight", "kg");
    }
}
