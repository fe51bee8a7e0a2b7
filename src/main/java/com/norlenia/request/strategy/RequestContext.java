/*
 * Maps a RequestParam's type to a strategy with its local processor chain, and executeStrategy
 * starts it. The detail, thumbnail and avatar _FULL types set checkFullPath and fall through to
 * their base case. The thumbnail and avatar _FULL types also rewrite the request type to the base
 * one first, so the readers, download size and store all see the base type. An unknown type leaves
 * the strategy null.
 */
package com.norlenia.request.strategy;

import com.norlenia.controller.IRequestChain;
import com.norlenia.controller.processor.BackupCallLogDBProcessor;
import com.norlenia.controller.processor.HolaaDBProcessor;
import com.norlenia.controller.processor.NativeCallLogProcessor;
import com.norlenia.controller.processor.PhonebookProcessor;
import com.norlenia.request.RequestParam;

public class RequestContext {

    /**
     * Stays null for an unrecognised request type.
     */
    private RequestStrategy requestStrategy = null;

    public RequestContext(final RequestParam requestParam) {
        this.requestStrategy = generateStrategy(requestParam);
    }

    public void executeStrategy() {
        if (requestStrategy != null) {
            requestStrategy.execute();
        }
    }

    private RequestStrategy generateStrategy(final RequestParam requestParam) {
        RequestStrategy strategy = null;
        final String phoneNumber = requestParam.getPhoneNumber();
        boolean checkFullPath = false;
        // checkFullPath decides, through shouldSearchNext, whether data found locally still leads
        // on to the network step.
        switch (requestParam.getRequestType()) {

        case RequestParam.REQUEST_DETAIL_PB_DB_NWK_FULL:
            checkFullPath = true;
            // falls through
        case RequestParam.REQUEST_DETAIL_PB_DB_NWK: {
            strategy = new DetailRequestStrategy(requestParam, checkFullPath);
            // Chain order: the phonebook reader first, then the local database reader attached
            // with setNext.
            IRequestChain processor = new PhonebookProcessor(phoneNumber, new PhonebookProcessor.PhoneBDBDetailReader());
            processor.setNext(new HolaaDBProcessor(phoneNumber, new HolaaDBProcessor.HolaaDBDetailReader()));
            strategy.setProcessor(processor);
            break;
        }

        case RequestParam.REQUEST_DETAIL_DB_NWK_FULL:
            checkFullPath = true;
            // falls through
        case RequestParam.REQUEST_DETAIL_DB_NWK:
            strategy = new DetailRequestStrategy(requestParam, checkFullPath);
            // This variant skips the phonebook and reads only the local database.
            strategy.setProcessor(new HolaaDBProcessor(phoneNumber, new HolaaDBProcessor.HolaaDBDetailReader()));
            break;

        case RequestParam.REQUEST_THUMBNAIL_FULL:
            // The type is rewritten before anything reads it: the database avatar reader below and
            // AvatarRequestStrategy both take it from requestParam.
            requestParam.setRequestType(RequestParam.REQUEST_THUMBNAIL);
            checkFullPath = true;
            // falls through
        case RequestParam.REQUEST_THUMBNAIL: {
            strategy = new AvatarRequestStrategy(requestParam, checkFullPath);
            // The phonebook thumbnail reader is given the photo id as well as the number.
            IRequestChain processor = new PhonebookProcessor(phoneNumber,
                    new PhonebookProcessor.PhoneBDBThumbnailReader(requestParam.getPhotoId()));
            processor.setNext(new HolaaDBProcessor(phoneNumber,
                    new HolaaDBProcessor.HolaaDBAvatarReader(requestParam.getRequestType())));
            strategy.setProcessor(processor);
            break;
        }

        case RequestParam.REQUEST_AVATAR_FULL:
            requestParam.setRequestType(RequestParam.REQUEST_AVATAR);
            checkFullPath = true;
            // falls through
        case RequestParam.REQUEST_AVATAR: {
            strategy = new AvatarRequestStrategy(requestParam, checkFullPath);
            IRequestChain processor = new PhonebookProcessor(phoneNumber,
                    new PhonebookProcessor.PhoneBDBFullAvatarReader());
            processor.setNext(new HolaaDBProcessor(phoneNumber,
                    new HolaaDBProcessor.HolaaDBAvatarReader(requestParam.getRequestType())));
            strategy.setProcessor(processor);
            break;
        }

        case RequestParam.REQUEST_BACKUP_CALLLOG: {
            requestParam.setRequestType(RequestParam.REQUEST_BACKUP_CALLLOG);
            // Backup call logs have a single local processor over the backup table; the strategy
            // decides on the server step.
            strategy = new BackupCallLogStrategy(requestParam, false);
            IRequestChain processor = new BackupCallLogDBProcessor(requestParam,
                    new BackupCallLogDBProcessor.CallLogReadDBRequestDataReader());
            strategy.setProcessor(processor);
            break;
        }

        case RequestParam.REQUEST_CLEAR_CALLLOG_FULL: {
            requestParam.setRequestType(RequestParam.REQUEST_CLEAR_CALLLOG_FULL);
            // checkFullPath is true, so the clear goes on to the server after the local one.
            strategy = new ClearCallLogStrategy(requestParam, true);
            // Chain order: the native call log writer, then the backup table clear writer attached
            // with setNext.
            IRequestChain processor = new NativeCallLogProcessor(requestParam,
                    new NativeCallLogProcessor.NativeCallLogRequestDataWriter());
            processor.setNext(new BackupCallLogDBProcessor(requestParam,
                    new BackupCallLogDBProcessor.CallLogClearDBRequestDataWriter()));
            strategy.setProcessor(processor);
            break;
        }

        case RequestParam.REQUEST_NAME_SEARCH_PB_NWK:
            // Name search reads only the phonebook locally; the _FULL variant differs just in
            // checkFullPath.
            strategy = new NameSearchRequestStrategy(requestParam, false);
            strategy.setProcessor(new PhonebookProcessor(phoneNumber, new PhonebookProcessor.PhoneBNameDetailReader()));
            break;

        case RequestParam.REQUEST_NAME_SEARCH_PB_NWK_FULL:
            strategy = new NameSearchRequestStrategy(requestParam, true);
            strategy.setProcessor(new PhonebookProcessor(phoneNumber, new PhonebookProcessor.PhoneBNameDetailReader()));
            break;

        default:
            // Unknown types give no strategy, so executeStrategy does nothing.
            strategy = null;
            break;
        }
        return strategy;
    }
}
