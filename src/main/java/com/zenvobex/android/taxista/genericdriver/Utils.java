package com.zenvobex.android.taxista.genericdriver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    // Tipos de usuarios admitidos en el sistema
    public static final String TYPE_USER_OPERATOR = "OPERADOR";
    public static final String TYPE_USER_DRIVER = "TAXISTA";

    // Constantes para definir los distintos tipos de mensajes se usan en el chat
    public static final int TYPE_MESSAGE_AUDIO = 0;
    public static final int TYPE_MESSAGE_TEXT = 1;
    public static final int TYPE_MESSAGE_IMAGE = 2;

    // Constantes para definir si el mensaje es broadcast o solo para el operador
    public static final int TYPE_BROADCAST = 0;
    public static final int TYPE_ONE_TO_ONE = 1;

    /**
     * Output is the weekday name followed by day/month/year or month/day/year. The weekday name is
     * in the default locale's language.
     */
    private static final String DATE_FORMAT_CHARGES_SPANISH = "EEEE, dd/MM/yyyy";
    private static final String DATE_FORMAT_CHARGES_ENGLISH = "EEEE, MM/dd/yyyy";
    private static final String DATE_FORMAT_INPUT = "yyyy-MM-dd HH:mm:ss";
    private static final String LANGUAGE_SPANISH = "es";
    private static final String LANGUAGE_ENGLISH = "en";


    /**
     * Metodo para convertir de formato yyyy-MM-dd a un formato ingles o español
     *
     * @param dateToParse Fecha a parsear en formato 24
     * @return String fecha del viaje
     */
    public static String parseDate(String dateToParse) {

        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_INPUT);

        // If parsing fails, this current time is kept, so the result shows today's date instead of
        // reporting an error.
        Date dateToParseDate = new Date();

        try {
            dateToParseDate = formatter.parse(dateToParse);
        } catch (ParseException e) {

            e.printStackTrace();

        }

        // El formato depende del idioma del dispositivo
        SimpleDateFormat outputFormatter = new SimpleDateFormat(
                DATE_FORMAT_CHARGES_SPANISH);

        // Only the language "en" gets month-first. Every other language gets day-first.
        if (Locale.getDefault().getLanguage().equals(LANGUAGE_ENGLISH)) {

            outputFormatter = new SimpleDateFormat(DATE_FORMAT_CHARGES_ENGLISH);

        }

        return outputFormatter.format(dateToParseDate);

    }

    /**
     * Adds a tab whose indicator is inflated from tab_layout with the given string resource as its
     * title. contentID must be a view inside the TabHost.
     */
    public static void setNewTab(Context context, TabHost tabHost, String tag, int title, int contentID) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(getTabIndicator(tabHost.getContext(), title));
        tabSpec.setContent(contentID);
        tabHost.addTab(tabSpec);
    }

    public static View getTabIndicator(Context context, int title) {
        // Inflated without a parent, so the layout params on tab_layout's root view are not
        // applied.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tvNameTab);
        tv.setText(title);
        return view;
    }

}
