/*
 * Replacement for the image and invoice application's service ("imc","rim","FpzsService"): deletes the
 * invoice-cloud invoices of a local bill, replying {errcode, description}.
 */
package kd.imc.rim;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.InvoiceCloud;

public class FpzsService {

    public JSONObject delete(Map<String, Object> param) {
        Object billId = param.get("billId");
        if (billId == null || !"ap_invoice".equals(param.get("entityId"))) {
            JSONObject reply = new JSONObject();
            reply.put("errcode", "2001");
            reply.put("description", "no invoice bill given");
            return reply;
        }
        return JSON.parseObject(InvoiceCloud.delete(0L, DynamicObject.toLong(billId), String.valueOf(billId)));
    }
}
