/*
 * Stand-in for the host platform: the start. Loads a data file into the store, runs one operation on
 * bills of an entity through OperationServiceHelper.executeOperate, prints the result and writes the
 * store as it is after the operation.
 *
 *   run [--option KEY=VALUE]... [--out AFTER.json] DATA.json ENTITY OPERATION [PK...]
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        OperateOption option = OperateOption.create();
        String out = null;
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--option".equals(args[i]) && i + 1 < args.length) {
                String[] pair = args[++i].split("=", 2);
                option.setVariableValue(pair[0], pair.length > 1 ? pair[1] : "");
            } else if ("--out".equals(args[i]) && i + 1 < args.length) {
                out = args[++i];
            } else {
                rest.add(args[i]);
            }
        }
        if (rest.size() < 3) {
            System.err.println("usage: run [--option KEY=VALUE]... [--out AFTER.json] DATA.json ENTITY OPERATION [PK...]");
            System.exit(2);
        }
        Store.load(new String(Files.readAllBytes(Paths.get(rest.get(0))), StandardCharsets.UTF_8));
        String entity = rest.get(1);
        String operation = rest.get(2);
        List<DynamicObject> bills = new ArrayList<>();
        if (rest.size() > 3) {
            for (String pk : rest.subList(3, rest.size())) {
                DynamicObject bill = Store.get(entity, pk);
                if (bill == null) {
                    System.out.println("not found " + entity + " " + pk);
                } else {
                    bills.add(bill);
                }
            }
        } else {
            bills.addAll(Store.find(entity, new QFilter[0]));
        }
        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, bills.toArray(new DynamicObject[0]), option);
        System.out.print(report(operation, entity, bills, result));
        String json = Store.toJson();
        if (out == null) {
            System.out.println(json);
        } else {
            Files.write(Paths.get(out), json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A line per bill that succeeded, per error or message, the operation's message, and a summary. */
    static String report(String operation, String entity, List<DynamicObject> bills, OperationResult result) {
        Map<Long, String> billNos = new HashMap<>();
        for (DynamicObject bill : bills) {
            billNos.put(DynamicObject.toLong(bill.getPkValue()), bill.getString("billno"));
        }
        StringBuilder text = new StringBuilder();
        for (Object pk : result.getSuccessPkIds()) {
            text.append("ok ").append(bill(pk, billNos)).append('\n');
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            text.append(info.getErrorLevel()).append(' ').append(bill(info.getPkValue(), billNos))
                .append(": ").append(info.getMessage()).append('\n');
        }
        if (result.getMessage() != null) {
            text.append(result.isSuccess() ? "message: " : "failed: ").append(result.getMessage()).append('\n');
        }
        text.append(operation).append(' ').append(entity).append(": ").append(result.getSuccessPkIds().size())
            .append(" of ").append(bills.size()).append(" succeeded\n");
        return text.toString();
    }

    private static String bill(Object pk, Map<Long, String> billNos) {
        String billNo = pk == null ? "" : billNos.getOrDefault(DynamicObject.toLong(pk), "");
        return pk + (billNo.isEmpty() ? "" : " " + billNo);
    }
}
