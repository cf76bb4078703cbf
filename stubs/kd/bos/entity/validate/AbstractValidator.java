/*
 * Stand-in for the host platform: an operation validator. The host hands it the bills, runs validate()
 * and drops every bill that got a message above a warning.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private static final Map<String, String> OPERATION_NAMES = new HashMap<>();

    static {
        String[][] names = {{"save", "保存"}, {"submit", "提交"}, {"unsubmit", "撤销"}, {"audit", "审核"},
            {"unaudit", "反审核"}, {"delete", "删除"}};
        for (String[] name : names) {
            OPERATION_NAMES.put(name[0], name[1]);
        }
    }

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private final Map<String, Object> validation = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's display name: the platform's name of a standard operation, else its key. */
    public String getOperationName() {
        return OPERATION_NAMES.getOrDefault(operateKey, operateKey);
    }

    public Map<String, Object> getValidation() {
        return validation;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new Message(dataEntity, message, level));
    }

    /** Hands the validator the bills and the operation (host side). */
    public void bind(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        validation.put("enabled", Boolean.TRUE);
    }

    /** The messages the last run gave (host side). */
    public List<Message> messages() {
        return messages;
    }

    /** One validation message (host side). */
    public static final class Message {
        public final ExtendedDataEntity dataEntity;
        public final String text;
        public final ErrorLevel level;

        Message(ExtendedDataEntity dataEntity, String text, ErrorLevel level) {
            this.dataEntity = dataEntity;
            this.text = text;
            this.level = level;
        }
    }
}
