/*
 * Stand-in for the host platform: runs an operation on bills. The plug-ins and validators registered
 * for the entity and operation in operations.properties go through the host's lifecycle: prepare,
 * add validators, initialize, validate (bills with an error drop out), before, begin, the host's own
 * action for the operation key, end, commit, after. A KDBizException fails the operation with its
 * message and rolls its changes back.
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Runs an operation in-process. Plug-in and validator class names come from operations.properties
 * rather than the entity's metadata, and each is created by reflection. The lifecycle events are
 * called in order, and validation through endOperationTransaction runs in one Store transaction
 * that is committed before the after events. Bills that fail validation are left out of
 * successPkIds, and a KDBizException clears that list and sets the result's message.
 */
public class OperationServiceHelper {
    private static Properties metadata;

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.get(entityNumber, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return executeOperate(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String[] registered = registered(entityNumber, operationKey);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : names(registered[0])) {
            AbstractOperationServicePlugIn plugIn = create(className);
            plugIn.bind(operationKey, option, entityType, result);
            plugIns.add(plugIn);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(prepare);
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onAddValidators(validators);
        }
        for (String className : names(registered[1])) {
            validators.addValidator(create(className));
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.initialize(new InitOperationArgs());
        }

        DynamicObject[] bills;
        Store.begin(false);
        try {
            bills = validate(validators.getValidators(), dataEntities, entityNumber, operationKey, option, result);
            if (bills.length == 0 && dataEntities.length > 0) {
                Store.commit();
                result.setSuccess(false);
                return result;
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(bills));
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(bills);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(begin);
            }
            bills = begin.getDataEntities();
            hostAction(operationKey, entityNumber, bills);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(bills));
            }
        } catch (KDBizException e) {
            Store.rollback();
            return failed(result, e);
        } catch (RuntimeException | Error e) {
            Store.rollback();
            throw e;
        }
        Store.commit();
        try {
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(bills));
            }
        } catch (KDBizException e) {
            return failed(result, e);
        }
        for (DynamicObject bill : bills) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        result.setSuccess(result.isSuccess() && bills.length == dataEntities.length);
        return result;
    }

    private static OperationResult failed(OperationResult result, KDBizException e) {
        result.getSuccessPkIds().clear();
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        return result;
    }

    /** Runs every validator on all bills; those with a message above a warning drop out. */
    private static DynamicObject[] validate(List<AbstractValidator> validators, DynamicObject[] bills, String entityNumber,
                                            String operationKey, OperateOption option, OperationResult result) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            entities[i] = new ExtendedDataEntity(bills[i]);
        }
        Set<ExtendedDataEntity> failed = new LinkedHashSet<>();
        for (AbstractValidator validator : validators) {
            validator.bind(entities, entityNumber, operationKey, option);
            validator.validate();
            for (AbstractValidator.Message message : validator.messages()) {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setPkValue(message.dataEntity == null ? null : message.dataEntity.getBillPkId());
                info.setMessage(message.text);
                info.setErrorLevel(message.level.name());
                result.addErrorInfo(info);
                if (message.level != ErrorLevel.Warning) {
                    failed.add(message.dataEntity);
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity entity : entities) {
            if (!failed.contains(entity)) {
                passed.add(entity.getDataEntity());
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /**
     * The host's own part: save numbers the bills without a billno and stores, submit/audit/unaudit/unsubmit
     * set billstatus and store, delete removes.
     */
    private static void hostAction(String operationKey, String entityNumber, DynamicObject[] bills) {
        String action = operationKey.startsWith("nocheck") ? operationKey.substring("nocheck".length()) : operationKey;
        String status = null;
        switch (action) {
            case "save":
            case "savewb":
                for (DynamicObject bill : bills) {
                    String number = bill.getString("billno") == null || bill.getString("billno").trim().isEmpty()
                        ? number(entityNumber, bill.getLong("org.id")) : null;
                    if (number != null) {
                        bill.set("billno", number);
                    }
                }
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
            case "unsubmit":
                status = "A";
                break;
            case "delete":
                for (DynamicObject bill : bills) {
                    Store.delete(entityNumber, bill.getPkValue());
                }
                return;
            default:
                return;
        }
        for (DynamicObject bill : bills) {
            if (status != null) {
                bill.set("billstatus", status);
            }
            Store.save(bill);
        }
    }

    /**
     * The next number of the entity's coding rule for the org (bos_coderule: bizobject, org 0 or the org):
     * the rule's prefix, then its running number (serial, the last one given); null without a rule.
     */
    private static String number(String entityNumber, long orgId) {
        QFilter filter = new QFilter("bizobject", "=", entityNumber);
        filter.and("org", "in", Arrays.asList(0L, orgId));
        List<DynamicObject> rules = Store.find("bos_coderule", filter.toArray());
        if (rules.isEmpty()) {
            return null;
        }
        DynamicObject rule = rules.get(0);
        rule.set("serial", rule.getLong("serial") + 1);
        Store.save(rule);
        return rule.getString("prefix") + rule.getLong("serial");
    }

    /** The plug-in classes and the validator classes registered for the entity and operation. */
    private static synchronized String[] registered(String entityNumber, String operationKey) {
        if (metadata == null) {
            metadata = new Properties();
            try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.properties")) {
                if (in != null) {
                    metadata.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // The key is entity.operation, and the value is plug-ins, then a semicolon, then
        // validators. For example, bill.save=a.P1,a.P2;a.V1 gives plug-ins P1 and P2 and validator
        // V1. A value with no semicolon gives plug-ins only, and a missing key registers nothing.
        String line = metadata.getProperty(entityNumber + "." + operationKey, "");
        int split = line.indexOf(';');
        return split < 0 ? new String[] {line, ""} : new String[] {line.substring(0, split), line.substring(split + 1)};
    }

    private static List<String> names(String list) {
        List<String> names = new ArrayList<>();
        for (String name : list.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
