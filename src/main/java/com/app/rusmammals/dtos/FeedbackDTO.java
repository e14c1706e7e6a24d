package com.app.rusmammals.dtos;

/**
 * Сообщение обратной связи
 */
public class FeedbackDTO {
    private String text;
    private String email;

    public void setText(String text) {
        this.text = text;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
