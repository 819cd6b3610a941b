/*
 * Lists the progress reports held in LMSDBHelper, read on BaseProvider's background thread and
 * delivered to the callback on the main thread.
 */
package kr.ixtevio.lib.zoneplayer.data;

import android.content.Context;

import java.util.List;

import kr.ixtevio.lib.zoneplayer.gui.download.BaseProvider;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;

/**
 * The stored progress reports that could not be sent (all of them for a null selection).
 */
public class LMSProvider extends BaseProvider<LMSDTO> {

    public LMSProvider(Context context) {
        super(context);
    }

    @Override
    protected List<LMSDTO> query(Object selection) {
        // The selection is ignored: every stored report comes back, oldest lms_id first, whatever
        // is passed.
        return LMSDBHelper.with(mContext).getAll();
    }
}
