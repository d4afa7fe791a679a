package com.velmevel.voicetomidi.billing;

import android.app.Activity;
import android.os.Build;

/**
 * класс для объявления метода inalidate меню
 * 
 *
 */
public class MenuInvalidator {
	
	protected static MenuInvalidator _invalidator = null;
	
	/**
	 * Получить объект MenuInvalidator 
	 * @return текущий объект или новый экземпляр
	 */
	public static MenuInvalidator getMenuInvalidator(){
		// One shared instance is created on first call and reused.
		if(_invalidator!=null)
			return _invalidator;
		try{
			// invalidateOptionsMenu exists from API 11 (Android 3.0).
			if(Build.VERSION.SDK_INT >= 11){
				_invalidator = new MenuInvalidator11();
			}else{
				_invalidator = new MenuInvalidator();
			}
		}catch (Throwable e) {
			// If the subclass cannot be created, the no-op base class is used instead.
			_invalidator = new MenuInvalidator();
		}
		return _invalidator;
	}
	
	/**
	 * Обновление меню активити
	 * @param activity окно/активити, из которого запускается инвалидация
	 */
	public void invalidateMenu(Activity activity) {
		//не делаем ничего
	}

}
