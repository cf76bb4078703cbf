/* Stand-in for the host platform: how serious a validation message is; warnings do not stop a bill. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    FatalError, Error, Warning
}
