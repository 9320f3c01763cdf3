/*
 * Table entity for the example tests: EncryptEntity marks it for field-level processing, only the
 * three EncryptField strings are stored encrypted, and city and createdAt stay plain.
 */
package com.weltelor.example;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.weltelor.security.annotation.DesensitizedField;
import com.weltelor.security.annotation.EncryptEntity;
import com.weltelor.security.annotation.EncryptField;
import com.weltelor.security.enums.DesensitizedMode;

import java.util.Date;

import lombok.Data;

/**
 * A person: name, ID card and phone are stored encrypted, the phone is masked when read.
 */
@Data
@EncryptEntity
@TableName(autoResultMap = true)
public class Person {

    @TableId(type = IdType.AUTO)
    private Long id;

    @EncryptField
    private String name;

    @EncryptField
    @TableField("id_card")
    private String idCard;

    /**
     * Stored encrypted, and masked in mobile mode whenever a response is desensitized.
     */
    @EncryptField
    @DesensitizedField(mode = DesensitizedMode.mobile)
    private String phone;

    private String city;

    private Date createdAt;
}
