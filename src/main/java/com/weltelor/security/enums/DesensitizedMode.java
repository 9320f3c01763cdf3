/*
 * Lists masking modes used by @DesensitizedField, each with a label and a front and tail count
 * read through getters.
 */
package com.weltelor.security.enums;

/**
 * 脱敏模式，字段级别@DesensitizedField中引用
 */
@SuppressWarnings("unused")
public enum DesensitizedMode {
    /**
     * 密码
     */
    password("密码", 0,0),
    /**
     * 姓名
     */
    name("姓名", 1,0),
    /**
     * 电话
     */
    mobile("手机号码", 3,4),
    /**
     * 固定电话
     */
    fixTel("固定电话", 4,2),
    /**
     * 身份证号码
     */
    idCard("身份证号码", 1,2),
    /**
     * 银行卡号
     */
    bankCard("银行卡号", 0,4),
    /**
     * 邮箱
     */
    email("邮箱", 0,0),
    /**
     * 地址信息
     */
    address("地址信息", 0,0),
    /**
     * ipv4 地址
     */
    ipv4("ipv4", 0,0),
    /**
     * ipv6 地址
     */
    ipv6("ipv6", 0,0),
    /**
     * 默认脱敏模式，前空、后空
     */
    defaultMode("默认模式", 0,0);

    private String label;
    /**
     * Pairs such as mobile's 3 and 4 are fixed per constant; defaultMode stores 0 and 0, and
     * DesensitizedHandler takes the counts from the annotation instead for that mode.
     */
    private int front;
    private int tail;

    DesensitizedMode(String label, int front, int tail) {
        this.label = label;
        this.front = front;
        this.tail = tail;
    }

    public String getLabel() {
        return label;
    }

    public int getFront() {
        return front;
    }

    public int getTail() {
        return tail;
    }
}
