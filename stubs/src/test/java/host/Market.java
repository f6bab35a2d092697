// Stand-in for the legacy Market billing service: it records each request and answers RESULT_OK
// with a request id. It broadcasts nothing by itself. See README, "Stand-ins".
package host;

import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Market extends IMarketBillingService.Stub {
    public final List<Bundle> requests = Collections.synchronizedList(new ArrayList<Bundle>());

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        requests.add(request);
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putLong("REQUEST_ID", requests.size());
        return response;
    }
}
