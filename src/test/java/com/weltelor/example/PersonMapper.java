package com.weltelor.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.weltelor.security.annotation.EncryptParam;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * The encryption interceptors cover both the inherited BaseMapper methods and the custom query.
 */
public interface PersonMapper extends BaseMapper<Person> {

    /**
     * The phone is given in plain text and matched against the stored ciphertext.
     */
    @Select("SELECT * FROM person WHERE phone = #{phone}")
    List<Person> selectByPhone(@EncryptParam("phone") @Param("phone") String phone);
}
