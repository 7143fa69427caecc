package com.neo;

import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.neo.model.database.ClienteDao;
import com.neo.util.AppConfig;
import com.neo.util.Mask;
import com.neo.util.Message;
import com.neo.util.extender.DateFieldExtender;
import com.neo.util.extender.EntityFieldExtender;
import com.neo.util.extender.FieldExtender;
import com.neo.util.extender.MaskFieldExtender;
import com.neo.util.extender.SelectFieldExtender;

public class ClienteRegisterActivity extends RegisterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int id = getDao().getNextId();
        // Codes must end in this station's number: code % INC_EST == ID_EST. With INC_EST 10 and
        // ID_EST 3, codes 3, 13 and 23 pass and 15 fails. Both checks can fire, and each one
        // closes the screen.
        if (AppConfig.PRIM_ID_CLI % AppConfig.INC_EST != AppConfig.ID_EST) {
            Message.show(this, "Primeiro código inválido." +
                            "\nO final do código não corresponde a estação." +
                            "\nEstação: " + AppConfig.ID_EST +
                            "\nPrimeiro código: " + AppConfig.PRIM_ID_CLI,
                    () -> finish());
        }
        if (id % AppConfig.INC_EST != AppConfig.ID_EST) {
            Message.show(this, "Próximo código inválido." +
                            "\nO final do código não corresponde a estação." +
                            "\nEstação: " + AppConfig.ID_EST +
                            "\nPróximo código: " + id,
                    () -> finish());
        }
    }

    /**
     * Labels and stored values are parallel by index, so reorder both arrays together.
     */
    private static final String[] TP_PES = new String[] {"Pessoa física", "Pessoa jurídica", "Produtor rural"};
    private static final String[] TP_PES_VAL = new String[] {"PF", "PJ", "PR"};

    private static final String[] CLI_SIT = new String[] {"Ativo", "Inativo", "Bloqueado"};
    /**
     * These are the tags ClienteManagerActivity looks for in "sit".
     */
    private static final String[] CLI_SIT_VAL = new String[] {"[A]", "[I]", "[B]"};

    /**
     * Layout and Dao class are set here so they exist before onCreate runs.
     */
    public ClienteRegisterActivity() {
        id_layout = R.layout.activity_cliente_register;
        setDaoClass(ClienteDao.class);
        addDefCols = true;
    }

    /**
     * Each key is paired with the control that shows that field. Select and mask extenders carry
     * their own option arrays or mask patterns.
     */
    public void makeMapping() {
        mapping.put("id_part", new FieldExtender(R.id.lblCod, this));
        mapping.put("nome", new FieldExtender(R.id.edtNome, this));
        mapping.put("raz_soc", new FieldExtender(R.id.edtRazSoc, this));
        mapping.put("tp_pes", new SelectFieldExtender(R.id.edtTpPes, this, TP_PES, TP_PES_VAL));
        mapping.put("cpf_cnpj", new FieldExtender(R.id.edtCpfCnpj, this));
        mapping.put("rg", new FieldExtender(R.id.edtRg, this));
        mapping.put("insc", new FieldExtender(R.id.edtInsc, this));
        mapping.put("dt_nasc", new DateFieldExtender(R.id.edtDtNasc, this));
        mapping.put("fone", new MaskFieldExtender(R.id.edtFone, this, "(##)####-#####"));
        mapping.put("cel", new MaskFieldExtender(R.id.edtCel, this, "(##)####-#####"));
        mapping.put("email", new FieldExtender(R.id.edtEmail, this));
        mapping.put("cep", new MaskFieldExtender(R.id.edtCep, this, "#####-###"));
        mapping.put("logr", new FieldExtender(R.id.edtLogr, this));
        mapping.put("num", new FieldExtender(R.id.edtNum, this));
        mapping.put("compl", new FieldExtender(R.id.edtCompl, this));
        mapping.put("bairro", new FieldExtender(R.id.edtBairro, this));
        mapping.put("id_munic", new EntityFieldExtender(R.id.edtMunic, this, MunicipioManagerActivity.class));
        mapping.put("sit", new SelectFieldExtender(R.id.edtSit, this, CLI_SIT, CLI_SIT_VAL));
    }

    public void setUpControls() {
        Spinner combo = findViewById(R.id.edtTpPes);
        combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private TextWatcher textWatcher = null;
            // Position indexes TP_PES. Positions 0 and 2 (PF and PR) use the shorter mask and hide
            // razão social. Position 1 (PJ) uses the longer mask and shows it.
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                EditText cpf = ClienteRegisterActivity.this.findViewById(R.id.edtCpfCnpj);
                // The previous watcher is removed first so masks don't pile up as the type
                // changes.
                if (textWatcher != null) {
                    cpf.removeTextChangedListener(textWatcher);
                }
                if (position == 0 || position == 2) {
                    textWatcher = Mask.insert("###.###.###-##", cpf);
                    ClienteRegisterActivity.this.findViewById(R.id.lblRazSoc).setVisibility(View.GONE);
                    ClienteRegisterActivity.this.findViewById(R.id.edtRazSoc).setVisibility(View.GONE);
                } else if (position == 1) {
                    textWatcher = Mask.insert("##.###.###/####-##", cpf);
                    ClienteRegisterActivity.this.findViewById(R.id.lblRazSoc).setVisibility(View.VISIBLE);
                    ClienteRegisterActivity.this.findViewById(R.id.edtRazSoc).setVisibility(View.VISIBLE);
                }
                cpf.addTextChangedListener(textWatcher);
            }
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        findViewById(R.id.btnSave2).setOnClickListener(view -> actionSave());
    }

    public boolean validate() {
        // && stops at the first empty field, so only that field is flagged. Spinners and razão
        // social are never checked.
        return isValid(R.id.edtNome, "O campo deve ser preenchido") &&
                isValid(R.id.edtCpfCnpj, "O campo deve ser preenchido") &&
                isValid(R.id.edtCel, "O campo deve ser preenchido") &&
                isValid(R.id.edtCep, "O campo deve ser preenchido") &&
                isValid(R.id.edtLogr, "O campo deve ser preenchido") &&
                isValid(R.id.edtNum, "O campo deve ser preenchido") &&
                isValid(R.id.edtBairro, "O campo deve ser preenchido") &&
                isValid(R.id.edtMunic, "O campo deve ser preenchido");
    }
}
