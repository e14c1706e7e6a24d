package com.app.rusmammals;

import android.os.Bundle;
import android.widget.TextView;

import com.app.rusmammals.entities.Specie;

/**
 * The card of the species passed in the "specie" extra.
 */
public class SpecieItemActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specie_item);
        setCurrentActivity(this);

        Specie specie = getIntent().getParcelableExtra("specie");
        if (specie == null) return;
        setTitle(specie.getRuName());
        ((TextView) findViewById(R.id.specie_item_ru_name)).setText(specie.getRuName());
        ((TextView) findViewById(R.id.specie_item_lat_name)).setText(specie.getLatName()
                + (specie.getAuthor() != null ? " " + specie.getAuthor() : "")
                + (specie.getDescYear() != null ? ", " + specie.getDescYear() : ""));
        ((TextView) findViewById(R.id.specie_item_taxa)).setText(
                line("Отряд", specie.getSquad()) + line("Семейство", specie.getFamily()) + line("Род", specie.getGenus()));
        ((TextView) findViewById(R.id.specie_item_description)).setText(specie.getDescription());
        ((TextView) findViewById(R.id.specie_item_statuses)).setText(
                line("Статус в Красной книге РФ", specie.getRfStatus())
                        + line("Чужеродный вид", yesNo(specie.getAlien()))
                        + line("Сетка EMMA", yesNo(specie.getEu()))
                        + line("Эпидемиологическое значение", specie.getEpid())
                        + line("Хозяйственное значение", specie.getAgricultural())
                        + line("Номенклатура", specie.getNomen()));
    }

    /**
     * "Label: value" and a line break; nothing when the value is empty.
     */
    private static String line(String label, String value) {
        return value == null || value.isEmpty() ? "" : label + ": " + value + "\n";
    }

    private static String yesNo(Boolean value) {
        return value == null ? null : value ? "да" : "нет";
    }
}
