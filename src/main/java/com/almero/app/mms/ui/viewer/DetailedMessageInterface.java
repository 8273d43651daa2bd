/*
 * A getter/setter contract for one message record: box and extra box type, recipients, address,
 * origin address, body, subject, date, read flag, thread id, reserve time, protocol, sub-message
 * type and several delivery and read-confirm values. Getters return boxed types, so an
 * implementation can report a value as absent with null.
 */
package com.almero.app.mms.ui.viewer;

public interface DetailedMessageInterface {
	public Integer getBoxType();
    public void setBoxType(Integer boxType);

    public String getRecipientIds();
    public void setRecipientIds(String recipientIds);

    public String getAddress();
    public void setAddress(String address);

    public String getBody();
    public void setBody(String body);

    public Long getDate();
    public void setDate(Long date);

    public Integer getRead();
    public void setRead(Integer read);

    public Long getThreadId();
    public void setThreadId(Long threadId);

    /**
     * These four confirm-related setters and setProtocol take a primitive int while their getters
     * return Integer. Passing a null Integer to them unboxes and throws NullPointerException.
     */
    public Integer getDeliveryConfirm();
    public void setDeliveryConfirm(int deliveryConfirm);

    public Integer getProtocol();
    public void setProtocol(int protocol);

    public Integer getSendReadConfirm();
    public void setSendReadConfirm(int sendReadConfirm);

    public Integer getReadConfirm();
    public void setReadConfirm(int readConfirm);

    public Integer getReadConfirmId();
    public void setReadConfirmId(int readConfirmId);

    public Long getReserveTime();
    public void setReserveTime(Long reserveTime);
    
    public String getOriginAddress();
    public void setOriginAddress(String originAddress);
    
    public Integer getExtraBoxType();
    public void setExtraBoxType(Integer extraBoxType);
    public String getSubject();
    public void setSubject(String subject);
    public Integer getSubMsgType();
    public void setSubMsgType(Integer subMsgType);   
}
