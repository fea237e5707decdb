package com.elravo.gistat2;

import android.content.Context;

import com.elravo.gistat2.log.CustomLog;
import com.elravo.helpers.IOHelper;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Хранилище запросов
 *
 * @hide
 */
public final class MelneNorStatRequestStorage extends ConcurrentLinkedQueue<MelneNorStatRequest> implements Serializable {
    /**
     * TAG
     */
    private static final String TAG = MelneNorStatRequestStorage.class.getSimpleName();

    /**
     * Набор элементов используется для того,
     * чтобы предотвратить добавление одного и того же запроса
     */
    private CopyOnWriteArraySet<MelneNorStatRequest> mRequestsSet = new CopyOnWriteArraySet<MelneNorStatRequest>();

    /**
     * Максимальное число элементов в хранилище
     */
    private Long maxElements;
    /**
     * Saved storage files are read by Java serialization, so changing this value makes earlier
     * files fail to load.
     */
    private static final long serialVersionUID = 1056818628267199412L;

    public MelneNorStatRequestStorage() {
        // Default capacity is 300 requests.
        maxElements = MelneNorStat.MAX_REQUEST_LIMIT;
    }

    /**
     * Конструктор
     *
     * @param pMaxElements - максимальное число элементов в хранилище
     */
    protected MelneNorStatRequestStorage(long pMaxElements) {
        super();
        maxElements = pMaxElements;
    }

    /**
     * Помещает запрос в хранилище
     *
     * @param pRequest - запрос
     * @return истина, если запрос был успешно добавлен в хранилище, иначе ложь
     */
    @Override
    public boolean add(MelneNorStatRequest pRequest) {
        boolean added = false;
        // The set, first cut down to the requests still queued, rejects a request already queued,
        // so a duplicate is neither queued nor counted.
        mRequestsSet.retainAll(this);
        if (mRequestsSet.add(pRequest)) {
            // When full, the oldest request at the head is dropped. With a capacity of 300, the
            // newest 300 are kept.
            if (this.size() >= maxElements)
                this.remove();
            added = super.add(pRequest);
            if (added) {
                CustomLog.d(TAG, "Add request in storage, request:  " + pRequest.RequestString);
            }
        }
        return added;
    }

    /**
     * Сохраняет хранилище запросов
     *
     * @param pContext         - контекст
     * @param pStorageFileName - имя файла, в котором будет сохранено хранилище запросов
     */
    protected synchronized void save(Context pContext, String pStorageFileName) {
        // The whole object is serialized, including the set and the capacity.
        IOHelper.saveObjectToFile(pContext, this, pStorageFileName, Context.MODE_PRIVATE);
    }

    /**
     * Загружает хранилище запросов
     *
     * @param pContext         - контекст
     * @param pStorageFileName - имя файла, в котором сохранено хранилище запросов
     */
    protected synchronized void load(Context pContext, String pStorageFileName) {
        MelneNorStatRequestStorage storage;
        try {
            storage = IOHelper.loadObjectFromFile(pContext, pStorageFileName, MelneNorStatRequestStorage.class);
            if (storage != null) {
                // Loaded requests go through add, so the duplicate check and the capacity limit
                // apply to them too.
                for (MelneNorStatRequest request : storage) {
                    this.add(request);
                }
            } else {
                // When nothing could be loaded, the current contents are written so the file
                // exists next time.
                this.save(pContext, pStorageFileName);
            }
        } catch (Exception e) {
            CustomLog.e(MelneNorStat.TAG, null, e);
        }
    }
}
