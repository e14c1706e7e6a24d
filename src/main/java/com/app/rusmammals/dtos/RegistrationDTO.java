package com.app.rusmammals.dtos;

/**
 * Данные нового пользователя: логин и пароль, как при входе, и email
 */
public class RegistrationDTO extends AuthorizeDTO {
    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
