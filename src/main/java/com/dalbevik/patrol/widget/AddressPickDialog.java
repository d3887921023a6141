/*
 * Shows a three-wheel province, city and district picker, filled from a bundled JSON asset that is
 * parsed off the main thread. The wheels cascade. Changing the province reloads the city wheel and
 * resets city and district to their first entry. Changing the city reloads the district wheel.
 * Callers read the chosen entries through the getters when the commit listener fires, and cancel
 * only dismisses.
 */
package com.dalbevik.patrol.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;

import com.dalbevik.libs.base.BaseDialog;
import com.dalbevik.libs.wheel.TextWheelAdapter;
import com.dalbevik.libs.wheel.WheelAdapter;
import com.dalbevik.libs.wheel.WheelRecyclerView;
import com.dalbevik.patrol.model.entity.AreaInfo;
import com.dalbevik.patrol.test.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressPickDialog extends BaseDialog {

    /**
     * cityPosition, districtPosition and provincePosition hold the last index seen by each
     * listener, so the lower wheels are reloaded only when the index actually changes.
     */
    private int cityPosition;
    private TextWheelAdapter<AreaInfo> cityAdapter;
    private int districtPosition;
    private TextWheelAdapter<AreaInfo> districtAdapter;
    /**
     * Commit callback. While it is null, the commit button does nothing.
     */
    private OnClickListener listener;
    private int provincePosition;
    private TextWheelAdapter<AreaInfo> provinceAdapter;
    private WheelRecyclerView wrv_city;
    private WheelRecyclerView wrv_district;
    private WheelRecyclerView wrv_province;

    /**
     * Builds the three wheels with the same styling and wires the cascade and the buttons. It then
     * starts the asset load, and the wheels stay empty until that load completes.
     */
    public AddressPickDialog(Context context) {
        super(context);
        setContentView(R.layout.layout_address_pick);
        wrv_province = (WheelRecyclerView) getView(R.id.wrv_province);
        provinceAdapter = new TextWheelAdapter<AreaInfo>() {
            public String getWheelText(AreaInfo areaInfo) {
                return areaInfo.name;
            }
        };
        initWheelView(wrv_province, provinceAdapter);
        wrv_city = (WheelRecyclerView) getView(R.id.wrv_city);
        cityAdapter = new TextWheelAdapter<AreaInfo>() {
            public String getWheelText(AreaInfo areaInfo) {
                return areaInfo.name;
            }
        };
        initWheelView(wrv_city, cityAdapter);
        wrv_district = (WheelRecyclerView) getView(R.id.wrv_district);
        districtAdapter = new TextWheelAdapter<AreaInfo>() {
            public String getWheelText(AreaInfo areaInfo) {
                return areaInfo.name;
            }
        };
        initWheelView(wrv_district, districtAdapter);
        // Example: moving from province 0 to province 3 loads province 3's cities, selects city 0,
        // and loads that city's districts into the district wheel.
        wrv_province.setOnItemSelectListener(integer -> {
            if (provincePosition != integer) {
                provincePosition = integer;
                AreaInfo selectItem = provinceAdapter.getSelectItem();
                cityPosition = 0;
                cityAdapter.notifyDataSetChanged(selectItem.infos);
                wrv_city.setSelect(cityPosition);
                // A province with no cities falls back to itself, so the district wheel receives
                // that empty list instead of calling get(0) on it.
                AreaInfo city = !selectItem.infos.isEmpty() ? selectItem.infos.get(0) : selectItem;
                districtPosition = 0;
                districtAdapter.notifyDataSetChanged(city.infos);
                wrv_district.setSelect(districtPosition);
            }
        });
        // A city change only refills the districts. The province and city wheels are left as they
        // are.
        wrv_city.setOnItemSelectListener(integer -> {
            if (cityPosition != integer) {
                cityPosition = integer;
                AreaInfo selectItem = cityAdapter.getSelectItem();
                districtPosition = 0;
                districtAdapter.notifyDataSetChanged(selectItem.infos);
                wrv_district.setSelect(districtPosition);
            }
        });
        getView(R.id.tv_cancel).setOnClickListener(view -> dismiss());
        // Commit does not dismiss the dialog. The listener receives the dialog, reads the
        // selection and may dismiss it.
        getView(R.id.tv_commit).setOnClickListener(view -> {
            if (listener != null) {
                listener.onClick(AddressPickDialog.this);
            }
        });
        // The empty String array only fills the task's unused varargs parameter.
        new LoadAreaInfosTask().execute(new String[0]);
    }

    /**
     * Shared styling: finite scrolling, no divider, and the same 15f size for selected and normal
     * text, so only the colour marks the selection.
     */
    private void initWheelView(WheelRecyclerView wheelRecyclerView, WheelAdapter adapter) {
        wheelRecyclerView.infinite = false;
        wheelRecyclerView.setDrawDivider(false);
        wheelRecyclerView.normalTextSize = 15.0f;
        wheelRecyclerView.normalTextColor = ContextCompat.getColor(getContext(), R.color.text_99);
        wheelRecyclerView.selectedTextSize = 15.0f;
        wheelRecyclerView.selectedTextColor = ContextCompat.getColor(getContext(), R.color.text_enable);
        wheelRecyclerView.setAdapter(adapter);
    }

    /**
     * Returns the adapter's current selection. These getters are meant to be read after the user
     * commits.
     */
    public AreaInfo getCity() {
        return cityAdapter.getSelectItem();
    }

    public AreaInfo getDistrict() {
        return districtAdapter.getSelectItem();
    }

    public AreaInfo getProvince() {
        return provinceAdapter.getSelectItem();
    }

    public AddressPickDialog setPositiveListener(OnClickListener onClickListener) {
        this.listener = onClickListener;
        return this;
    }

    public interface OnClickListener {
        void onClick(AddressPickDialog dialog);
    }

    /**
     * Reads and parses the area JSON on a background thread, then hands the resulting tree to the
     * adapters on the UI thread.
     */
    private class LoadAreaInfosTask extends AsyncTask<String, Integer, ArrayList<AreaInfo>> {

        /**
         * Builds a three-level tree: each province holds its cities in infos, and each city holds
         * its districts in infos. District objects get no infos list assigned here.
         */
        protected ArrayList<AreaInfo> doInBackground(String... strings) {
            ArrayList<AreaInfo> city_root = new ArrayList<>();
            try (InputStream open = AddressPickDialog.this.getContext().getAssets().open("province_city_district.json");
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(open))) {
                StringBuilder stringBuilder = new StringBuilder();
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    // Lines are joined without separators, which JSON tolerates because newlines
                    // are only whitespace there.
                    stringBuilder.append(readLine);
                }
                JSONArray jSONArray = new JSONArray(stringBuilder.toString());
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    AreaInfo areaInfo = new AreaInfo();
                    // The opt getters return defaults for missing keys instead of throwing, so an
                    // incomplete entry still loads.
                    areaInfo.number = jSONObject.optLong("number");
                    areaInfo.name = jSONObject.optString("name");
                    areaInfo.infos = new ArrayList<>();
                    JSONArray optJSONArray = jSONObject.optJSONArray("city");
                    // A province without a city array is never added to the result, so it never
                    // appears on the province wheel.
                    if (optJSONArray != null) {
                        for (int j = 0; j < optJSONArray.length(); j++) {
                            JSONObject jSONObject2 = optJSONArray.getJSONObject(j);
                            AreaInfo areaInfo2 = new AreaInfo();
                            areaInfo2.number = jSONObject2.optLong("number");
                            areaInfo2.name = jSONObject2.optString("name");
                            areaInfo2.infos = new ArrayList<>();
                            areaInfo.infos.add(areaInfo2);
                            JSONArray optJSONArray2 = jSONObject2.optJSONArray("district");
                            if (optJSONArray2 != null) {
                                for (int k = 0; k < optJSONArray2.length(); k++) {
                                    JSONObject jSONObject3 = optJSONArray2.getJSONObject(k);
                                    AreaInfo areaInfo3 = new AreaInfo();
                                    areaInfo3.number = jSONObject3.optLong("number");
                                    areaInfo3.name = jSONObject3.optString("name");
                                    areaInfo2.infos.add(areaInfo3);
                                }
                            }
                        }
                        city_root.add(areaInfo);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return city_root;
        }

        /**
         * Runs on the UI thread. It fills the province wheel and preloads the first province's
         * cities and that city's districts, matching each wheel's initial index 0.
         */
        protected void onPostExecute(ArrayList<AreaInfo> areaInfoObjects) {
            AddressPickDialog.this.provinceAdapter.notifyDataSetChanged(areaInfoObjects);
            AddressPickDialog.this.cityAdapter.notifyDataSetChanged(areaInfoObjects.get(0).infos);
            AddressPickDialog.this.districtAdapter.notifyDataSetChanged(areaInfoObjects.get(0).infos.get(0).infos);
        }
    }
}
