package com.velmevel.voicetomidi;

/**
 * 
 * Класс анализа формы входящей волны с микрофона
 *
 */
public class WaveFormAnalize {
	/* Константа максимального значения  */
	protected static final int MAX_VAL = 10000; 
	/* ПЕРЕМЕННЫЕ */
	//максимальное значение амплитуды
	protected int 	_maxY=0;
	//величина смещения оси y
	protected int 	_centerY=0;
	//Диапазон значений по оси x
	protected int 	_maxX=0;
	//Длина буферов для анализа формы
	protected int 	_bufLen = 200;
	//буфер в котором лежит анализируемаяя форма
	protected int[] _buf = new int[_bufLen];
	//Форма волны от предыдущего прохода 
	protected int[] _prevbuf = new int[_bufLen];
	//Временный буффер
	protected int[] _tmpbuf = new int[_bufLen];	
	//усредненные значения волны для поиска точек перегиба
	protected int[] _inflexBuf = new int[30];

	//Максимальное значение звука
	protected int _maxVolume=0;

	//Признак что в _prevbuf нет данных
	protected boolean _prevIsEmpty = true;
	//Значение расстояния от предыдущей звуковой волны
	protected double _prevWaveErr=0;
	
	//Признак что буфер пуст
	protected boolean _bufIsEmpty = true;
	//Коэфициент кратности периода волны длине буфера
	protected double _fK=1.; 
	
	//Количество точек перегиба
	protected int _inflexPoints=0;
	
	//Частота анализируемого сигнала
	protected double _f=0;
	
	/**
	 * Сброс анализа предыдущего пакета сигнала микрофона.
	 */
	protected void clearPrevWave(){
			_prevIsEmpty = true;
			_prevWaveErr = 0;
	}

	
	
	/**
	 * Установка значений в нулевой буфер
	 */
	protected void resetBuf(){
		int len = _buf.length;
		int ind=0;
		while(ind<len){
			_buf[ind] = 0;
			ind++;
		}
		_bufIsEmpty = true;
	}		
	
	
	/**
	 * Установка формы волны для анализа
	 * @param buf массив значений волны
	 * @param start С какого элемента начать отсчет для анализа
	 * @param len Длина анализируемой формы волны
	 * @param f частота анализируемого сигнала
	 */
	public void setWave(short[] buf,int start, int len, double f){
		_f=f;
		_fK=1.;
		_inflexPoints=0;
		// Stays -1 when buf is null or no previous wave is stored; only compareTmpWithPrev
		// replaces it with a real distance.
		_prevWaveErr=-1;
			
		//очистим рабочий буфер
		resetBuf();

		//Если передан не нулевой буфер то обработаем его
		if(buf!=null){
			// k is input samples per output sample: len 400 gives k 2 (averaging branch), len 100
			// gives k 0.5 (interpolation branch).
			int m = _tmpbuf.length;
			//шаг по входному буферу на один отсчет временного буфера
			float k = (float)len/m;
			//текущая позиция во входном буфере
			float k1f=0;
			_maxY=0;

			//заполним временный буфер
			_tmpbuf[0] = buf[start] ;
			
			//Поиск максимума
			int tmp = buf[start];
			//если по минус
			if(tmp<0)
				tmp = -tmp;
			if(_maxY<tmp)
				_maxY = tmp;

			// Index 0 already holds buf[start], so sampling resumes at position k.
			k1f+=k;
			int i=1;
			int k1,k2;
			/*
			Если k не больше единицы, то производим интерполяцию 
			*/
			if(k<=1){
				do{
					// The value at fractional position k1f is interpolated between k1 and k2; at
					// the end of the input, k2 wraps to the start as if the wave were periodic.
					k1=(int)k1f;
					k2=k1+1;

					//если вышли за пределы входного буфера
					if(k1>=len)
						break;

					//соседняя точка берется с начала буфера
					if(k2>=len)
						k2-=len;
					
					//interpolate value
					_tmpbuf[i] = (int)(buf[k1+start] + (buf[k2+start]-buf[k1+start]) * (k1f-k1)) ;
					
					//Поиск максимума
					tmp = _tmpbuf[i];
					//если по минус
					if(tmp<0)
						tmp = -tmp;
					if(_maxY<tmp)
						_maxY = tmp;
					
					i++;
					k1f+=k;
				}while(i<m);
			}
			else{
				//значение, которое будет записываться в выходной, 
				//представляет среднее значений входного
				
				//первый еще не учтенный индекс входного буфера
				int prevIndex = 0;
				// Each output averages every input from prevIndex through k1 plus the value
				// interpolated at k1f. For example, at k1f 2.5 the inputs 0..2 and one
				// interpolated value give a divisor of 4.
				do{
					//Кол-во суммированных значений
					int sumCount = 0;
					//сумма значений
					double sumV = 0;
					k1=(int)k1f;
					k2=k1+1;

					//если вышли за пределы входного буфера
					if(k1>=len)
						break;
				
					//Суммируем все входные значения , среднее которых запишем в выходной
					for(int j=prevIndex ; j<=k1; j++){
						sumV += buf[j+start];
						//Счетчик для вычисления среднего
						sumCount++;
					}
						
					if(k2>=len)
						k2-=len;
					
					//interpolate value
					int val = (int)(buf[k1+start] + (buf[k2+start]-buf[k1+start]) * (k1f-k1));
						
					sumV += val;
					sumCount++;
					
					//Добавляем значения в выходной буфер
					_tmpbuf[i] = (int)(sumV/sumCount);

					//Поиск максимума
					tmp = _tmpbuf[i];
					//если по минус
					if(tmp<0)
						tmp = -tmp;
					if(_maxY<tmp)
						_maxY = tmp;
					
					i++;
					k1f+=k;
					// This makes sure each input sample is summed into exactly one output.
					prevIndex = k1+1;
				}while(i<m);
			}
			
			for(int n=i; n<m; n++){
				_tmpbuf[n] = buf[len-1 +start] ;
			}
			// The last input sample also counts toward the maximum, even when a loop stopped
			// early.
			tmp = buf[len-1 +start];
			//если по минус
			if(tmp<0)
				tmp = -tmp;
			if(_maxY<tmp)
				_maxY = tmp;
			
			//Скоректируем стартовую позицию нулевой точки
			offsetBufStartToZero();
			//высчитаем коэфициет кратности периода волны
			for(int o=5; o>1; o--){
				//волна повторяется с периодом в o раз меньше длины буфера
				if(calcErrKWidth(o) < 15){
					// This takes the largest o from 5 to 2 whose shift by 200/o samples gives a
					// mean error under 15%, as the buffer holds that many periods; otherwise _fK
					// stays 1.
					_fK = o;
					break;
				}
			}
			
			// This must follow the _fK search, so _tmpbuf and _prevbuf both hold the same kind of
			// stretched shape.
			putWaveToTmp();
			if(!_prevIsEmpty){
				compareTmpWithPrev();
			}

			//Копируем форму волны в предыдущий буфер
			for(i=0; i<m; i++){
				_prevbuf[i] = _tmpbuf[i];
			}
			_prevIsEmpty=false;
			_bufIsEmpty=false;
			}//если пришел не нулевой буфер
		}

	
	
	/**
	 * Заполнение _tmpbuf из _buf с учетом коэфициента кратности:
	 * один период волны растягивается на весь буфер
	 */
	private void putWaveToTmp(){
		int m = _buf.length;
		// No repeat was found, so the wave is copied unchanged.
		if(_fK<2){
			for(int i=0; i<m; i++){
				_tmpbuf[i] = _buf[i];
			}
			return;
		}
		
		//шаг по _buf на один отсчет _tmpbuf
		float k = 1/(float)_fK;
		_maxY=0;
		
		//счетчик для k
		float k1f=0;
		k1f+=k;
		//длина одного периода волны
		int len = (int)(m/_fK);
		
		//заполним временный буфер
		_tmpbuf[0] = _buf[0];
		
		int i=1;
		int k1,k2,tmp;
		do{
			// The step is 1/_fK over one period. For example, _fK 4 gives a period of 50 samples
			// and a step of 0.25, so 200 outputs cover 50 inputs.
			k1=(int)k1f;
			k2=k1+1;

			//если вышли за пределы периода
			if(k1>=len){
				k1f-=len;
				k1-=len;
			}

			if(k2>=len)
				k2-=len;
			
			//interpolate value
			_tmpbuf[i] = (int)(_buf[k1] + (_buf[k2]-_buf[k1]) * (k1f-k1)) ;
			
			//Поиск максимума
			tmp = _tmpbuf[i];
			//если по минус
			if(tmp<0)
				tmp = -tmp;
			if(_maxY<tmp)
				_maxY = tmp;
			
			i++;
			k1f+=k;
		}while(i<m);
	}

	/**
	 * Проверка, входит ли заданная нота в текущую волну
	 * @param fnote искомая нота
	 * @return true - если ноты совпадают, отношение частот меньше 2
	 * или волна повторяется с соответствующим периодом
	 */
	public boolean isNoteIn(double fnote){
		//Если ноты совпадают
		if(fnote==_f)
			return true;
		//отношение частот
		double ratio = fnote/_f;
				
		// A ratio below 0.05 means fnote is under 1/20 of _f, and it is accepted.
		if( ratio < 0.05 )
			return true;
		
		//Если искомая нота меньше чем в 2 раза выше текущей
		if(ratio<2)
			return true;
		// Otherwise the note is accepted if the wave repeats at the shift m/ratio that fnote's
		// period would have.
		return (calcErrKWidth(ratio) <= 15);
	}
	

	
	
	/**
	 * Поиск количества точек инфлекции
	 * Точка инфлекции - примерно - это точка смены вогнутости функции
	 * 
	 */
	protected void findInflexPoints(){
		_inflexPoints = 0;
		boolean goUp=false;
		
		int m = _buf.length;

		//коэфициент уменьшения размерности 
		int m2 = _inflexBuf.length;
		// 200/30 is about 6.67; the first cell averages _buf[0..6], and the next cells follow k1f.
		double k = (double)m/m2;
	
		int k1=0;
		_inflexBuf[k1]=0;
		double k1f=k;
		int tmp=0;
		int tmp2=0;
		
		int i=0 ;
		int tmps=0;
		while(i<m){
			//Суммируем все входные значения , среднее которых запишем в выходной
			_inflexBuf[k1] += _buf[i];
			//Счетчик для вычисления среднего
			tmps++;
			i++;
			
			if((int)k1f>=i)
				continue;
			
			_inflexBuf[k1] = _inflexBuf[k1]/tmps;
			
			k1++;
			k1f+=k;
			tmps=0;
			
			//если заполнили весь буфер усреднения
			if(k1>=m2)
				break;
			_inflexBuf[k1]=0;
			
		}
		
		tmp=_inflexBuf[0];
		for(i=1; i<m2; i++){
			tmp2=tmp;
			tmp=_inflexBuf[i];		
	
			//рост больше уровня шума
			if(tmp2< tmp - 5 )
				goUp=true;
			else {
				//спад после роста - точка перегиба
				if(tmp<tmp2 - 5 && goUp){
					// This counts a fall of more than 5 right after a rise of more than 5; smaller
					// changes are noise and clear goUp.
					_inflexPoints++;
				}
				goUp=false;
			}
		}
		
	}
	
	
	/**
	 * Поиск позиции с переходом через ноль из минуса в плюс,
	 * сдвиг волны к этой позиции и нормализация амплитуды в _buf
	 */
	protected void offsetBufStartToZero(){
		// This stays 0 when there is no crossing, so the buffer is only scaled, not rotated.
		int zeroPoint=0;
		int m = _tmpbuf.length;
		int val=_tmpbuf[1];
		int i;
		int oldVal = _tmpbuf[0]; 
		for(i=1; i<m; i++){
			if(oldVal<=0)
				if(val>0){
					zeroPoint=i;
					break;
				}
			oldVal = val;
			if(i+1<m)
				val = _tmpbuf[i+1];
		}
		
		//нормализуем значения амплитуды
		double maxY = _maxY;
		
		for(i=zeroPoint; i<m; i++){
			// The peak magnitude _maxY maps to MAX_VAL, so 250 with _maxY 500 becomes 5000.
			_buf[i - zeroPoint] = (int)(_tmpbuf[i] * (double)MAX_VAL / maxY);			
		}
		//перезакинем оставшийся буфер начальный и до нулевой точки
		int add = m - zeroPoint;
		// Samples before the crossing go to the end, so _buf is a rotation of _tmpbuf.
		for(i=0; i<zeroPoint; i++){
			_buf[i + add ] = (int)(_tmpbuf[i] * (double)MAX_VAL / maxY);			

		}		
	}
	
	/**
	 * Сравнение волны с ней же, сдвинутой на длину буфера, деленную на k
	 * @return  среднюю ошибку в процентах
	 */
	protected double calcErrKWidth(double k){
		double err=0;
		
		int m = _buf.length;	

		// For k 4 this gives a shift of 50, and m-shift = 150 pairs are compared.
		int shift = (int)(m/k) ;
		int i=0;
		int v1=0,v2=0,dif=0;
		//считаем среднюю ошибку
		double maxDif = MAX_VAL;

		int len = m-shift;
		for(i=0; i<len; i++){
			v1=_buf[i];
			v2=_buf[i+shift];

			dif = v1 - v2;
			
			
			if(dif<0)
				dif = -dif;
			
			// Each difference is a percent of MAX_VAL, so a threshold of 15 means a mean
			// difference of 1500.
			double percent = dif*100/maxDif;
			err+=percent;
		}
		
		
		err = err/len;
		
		return err;
		
	}	
	
	/**
	 * Вычисление разницы между предыдущей и рассмтатриваемой волнами
	 */
	protected void compareTmpWithPrev(){
		int i;
		int m = _tmpbuf.length;	

		double res=0;
		int dif=0;
		//считаем среднюю ошибку
		double maxDif = MAX_VAL;
		
		int b1,b2;
		for(i=0; i<m; i++){
			b1=_tmpbuf[i];
			b2=_prevbuf[i];

			dif = b1 - b2;
			
			if(dif<0)
				dif = -dif;
			
			double percent = dif*100/maxDif;
			res+=percent;
		}
		res = res/m;
		
		
	
		_prevWaveErr = res;
	}



}
